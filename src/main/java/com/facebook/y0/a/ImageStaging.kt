/*
 * Builds, but does not send, Graph API POST requests to me/staging_resources that upload a single
 * image under the "file" parameter, always labelled image/png. fromUri sorts a Uri by scheme: file
 * Uris go to fromFile, which opens the file read-only and attaches its descriptor, while content
 * Uris are attached as the Uri itself. The caller executes the returned GraphRequest, and the
 * token and callback pass through unchanged.
 */
package com.facebook.y0.a

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.internal.Utility
import java.io.File
import java.io.FileNotFoundException

object ImageStaging {

    /**
     * Opening the file in fromFile can throw FileNotFoundException, which propagates from here.
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun fromUri(
            accessToken: AccessToken?,
            imageUri: Uri,
            callback: GraphRequest.Callback?
    ): GraphRequest {
        val path = imageUri.path
        // A Uri reaches the File path only when Utility.isFileUri accepts it and its path is
        // non-null. Otherwise it falls through to the Utility.isContentUri check.
        if (Utility.isFileUri(imageUri) && path != null) {
            return fromFile(accessToken, File(path), callback)
        } else if (Utility.isContentUri(imageUri)) {
            // The mime type is fixed at image/png whatever the content actually holds.
            val attachment = GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png")
            // The capacity of 1 matches the single "file" entry that both request builders add.
            val parameters = Bundle(1)
            parameters.putParcelable("file", attachment)
            return GraphRequest(
                    accessToken,
                    "me/staging_resources",
                    parameters,
                    HttpMethod.POST,
                    callback
            )
        } else {
            // Any Uri that neither check accepts throws FacebookException and builds no request.
            throw FacebookException(
                    "The image Uri must be either a file:// or content:// Uri"
            )
        }
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun fromFile(
            accessToken: AccessToken?,
            file: File?,
            callback: GraphRequest.Callback?
    ): GraphRequest {
        // Throws FileNotFoundException when the file cannot be opened, before any request is
        // built.
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val attachment = GraphRequest.ParcelableResourceWithMimeType(descriptor, "image/png")
        val parameters = Bundle(1)
        parameters.putParcelable("file", attachment)
        return GraphRequest(
                accessToken,
                "me/staging_resources",
                parameters,
                HttpMethod.POST,
                callback
        )
    }
}
