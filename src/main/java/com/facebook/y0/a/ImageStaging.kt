package com.facebook.y0.a

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.c0
import com.facebook.internal.p0
import com.facebook.l0
import java.io.File
import java.io.FileNotFoundException

/**
 * Uploads an image as a staging resource via a POST to me/staging_resources. The upload always
 * goes as a single "file" parameter typed image/png.
 */
object ImageStaging {

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun fromUri(
            accessToken: AccessToken?,
            imageUri: Uri,
            callback: GraphRequest.b_2?
    ): GraphRequest {
        val path = imageUri.path
        // A Uri reaches the File path only when p0.T accepts it and its path is non-null.
        // Otherwise it falls through to the p0.Q check.
        if (p0.T(imageUri) && path != null) {
            return fromFile(accessToken, File(path), callback)
        } else if (p0.Q(imageUri)) {
            // The Uri itself is attached. The MIME type is fixed at image/png whatever the real
            // image format.
            val attachment = GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png")
            val parameters = Bundle(1)
            parameters.putParcelable("file", attachment)
            return GraphRequest(
                    accessToken,
                    "me/staging_resources",
                    parameters,
                    l0.POST,
                    callback
            )
        } else {
            // Any Uri that neither check accepts throws c0 and builds no request.
            throw c0(
                    "The image Uri must be either a file:// or content:// Uri"
            )
        }
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun fromFile(
            accessToken: AccessToken?,
            file: File?,
            callback: GraphRequest.b_2?
    ): GraphRequest {
        // Opened read-only. If the file cannot be opened this throws FileNotFoundException before
        // any request is built.
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val attachment = GraphRequest.ParcelableResourceWithMimeType(descriptor, "image/png")
        val parameters = Bundle(1)
        parameters.putParcelable("file", attachment)
        return GraphRequest(
                accessToken,
                "me/staging_resources",
                parameters,
                l0.POST,
                callback
        )
    }
}
