/*
 * Puts an asset file on the system clipboard, both as a file list and as its full path text, and
 * records which module and path were copied. resolveCopiedPath later checks a path against that
 * record. If the path matches and the given name normalizes to the same module directory, it
 * returns the assets-relative form. Until copyToClipboard has run, no record exists and paths come
 * back unchanged.
 */
package app.ui

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File

object AssetClipboard {
    data class CopiedAsset(
        val moduleDir: String,
        val path: String
    ) {
        /**
         * For moduleDir "core" and path "icons/a.png" this yields "core/assets/icons/a.png", while
         * relativePath gives "assets/icons/a.png".
         */
        val fullPath: String get() = "$moduleDir/assets/$path"
        val relativePath: String get() = "assets/$path"

        override fun toString(): String = "Copied(moduleDir=$moduleDir, path=$path)"
    }

    /**
     * Volatile so that a copy made on one thread is seen by reads on another.
     */
    @Volatile
    var lastCopied: CopiedAsset? = null

    fun copyToClipboard(file: File, moduleDir: String, path: String) {
        val copied = CopiedAsset(moduleDir = moduleDir, path = path)
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        clipboard.setContents(
            FileTransferable(
                file = file,
                text = copied.fullPath
            ),
            null
        )
        // Set only after setContents returns, so a setContents that throws leaves the previous
        // record in place.
        lastCopied = copied
    }

    // Turns the full path of the last copied asset back into its module-relative
    // form when it was copied from the module that [name] refers to.
    fun resolveCopiedPath(
        path: String,
        name: String?,
        copied: CopiedAsset? = lastCopied
    ): String {
        if (copied == null || path != copied.fullPath) {
            return path
        }
        return if (NameValidator.normalize(name) == copied.moduleDir) {
            copied.relativePath
        } else {
            path
        }
    }

    private class FileTransferable(
        private val file: File,
        private val text: String
    ) : Transferable {
        override fun getTransferDataFlavors(): Array<DataFlavor> {
            return arrayOf(DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor)
        }

        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean {
            return transferDataFlavors.contains(flavor)
        }

        override fun getTransferData(flavor: DataFlavor): Any {
            return when (flavor) {
                DataFlavor.javaFileListFlavor -> listOf(file)
                DataFlavor.stringFlavor -> text
                else -> throw UnsupportedFlavorException(flavor)
            }
        }
    }
}
