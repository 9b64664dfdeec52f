// Stand-in for the Facebook SDK's internal Utility (com.facebook.internal.Utility): isFileUri tells
// a file:// Uri, isContentUri a content:// Uri.
package com.facebook.internal

import android.net.Uri

object Utility {
    fun isFileUri(uri: Uri?): Boolean = uri != null && "file".equals(uri.scheme, ignoreCase = true)

    fun isContentUri(uri: Uri?): Boolean = uri != null && "content".equals(uri.scheme, ignoreCase = true)
}
