// Stand-in for the Facebook SDK's internal Utility (com.facebook.internal.p0), under the short name
// this code imports: T tells a file:// Uri, Q a content:// Uri.
package com.facebook.internal

import android.net.Uri

object p0 {
    fun T(uri: Uri?): Boolean = uri != null && "file".equals(uri.scheme, ignoreCase = true)

    fun Q(uri: Uri?): Boolean = uri != null && "content".equals(uri.scheme, ignoreCase = true)
}
