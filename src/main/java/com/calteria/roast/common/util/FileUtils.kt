package com.calteria.roast.common.util

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.io.InputStream

class FileUtils {
    companion object FileUtilsCompanion {

        fun getFileName(path: String): String {
            // A path with no slash returns the whole path, and a trailing slash returns an empty
            // string.
            return path.substring(path.lastIndexOf('/') + 1)
        }

        /**
         * Get the most preferred external storage directory for this application.
         */
        fun getStorageDir(context: Context): File {
            // look to see if an external storage directory is available.
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                // Entries can be null when a volume is unavailable, so each one is checked before
                // use.
                val storages = ContextCompat.getExternalFilesDirs(context, null)

                if (storages.isNotEmpty()) {
                    // check for the first dir that is available for write and has enough free space
                    for (storage in storages) {
                        // The first usable entry wins, so primary storage is preferred over
                        // removable volumes.
                        if (storage != null && storage.exists() && storage.canWrite() && hasEnoughSpace(storage.path)) {
                            return storage
                        }
                    }
                }
            }

            // Fall back to the app's internal files directory.
            return context.filesDir
        }

        /**
         * Returns true if a given storage path has more free space than the size specified in megabytes
         * @param storagePath path to external storage directory
         * @param requiredSpare required spare space in megabytes
         */
        fun hasEnoughSpace(storagePath: String, requiredSpare: Int = 10): Boolean {
            val stat = StatFs(storagePath)
            val bytesAvailable = when {
                // The Long getters avoid int overflow on large volumes. Older APIs offer only the
                // int ones, so these are widened before multiplying.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 -> stat.availableBlocksLong * stat.blockSizeLong
                else -> stat.availableBlocks.toLong() * stat.blockSize.toLong()
            }

            // one megabyte is 1048576 bytes;
            val mb = 1048576
            // The default 10 MB gives 10 * 1048576 = 10485760 bytes, and free space must exceed
            // this, not merely equal it.
            val bytesRequired = requiredSpare * mb

            return bytesAvailable > bytesRequired
        }

        /**
         * reads a stream and writes a file with the contents
         */
        @Throws(IOException::class)
        fun copyStreamToFile(stream: InputStream?, destFilePath: File): File? {
            // When the directory can't be made, this returns null without reading or closing the
            // stream, so the caller still owns it.
            if (ensureParentDirectory(destFilePath) && stream != null) {
                // Both streams are closed even if a read or write throws, and the IOException
                // still reaches the caller.
                stream.use { input ->
                    destFilePath.outputStream().use { output ->
                        val buffer = ByteArray(2048)
                        var read = input.read(buffer)
                        // read returns -1 at the end of the stream, which ends the loop.
                        while (read > 0) {
                            output.write(buffer, 0, read)
                            read = input.read(buffer)
                        }
                    }
                }

                return destFilePath
            }

            return null
        }

        /**
         * Ensures the parent directory of the given file exists, creating it (and its own parent) if needed.
         * Returns true if the parent is a directory.
         */
        fun ensureParentDirectory(filePath: File): Boolean {
            val subDir = filePath.parentFile

            val isValidParentDirectory: Boolean
            // At most two levels are created, the grandparent and the parent. If a deeper
            // directory is missing, mkdir fails and the result is false.
            if (!subDir.exists()) {
                if (!subDir.parentFile.exists()) {
                    subDir.parentFile.mkdir()
                }
                isValidParentDirectory = subDir.mkdir() && subDir.isDirectory
            } else {
                isValidParentDirectory = subDir.isDirectory
            }
            return isValidParentDirectory
        }
    }
}
