package app.ui

import java.awt.Image
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import javax.imageio.ImageIO
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyToRecursively
import kotlin.io.path.deleteRecursively

/**
 * the filesystem operations behind the asset explorer's mutations.
 */
object AssetFileOps {

    data class Copied(
        /** the new files, in input order, each under a collision-free name */
        val copied: List<File>,
        /** existing inputs that are the target folder or contain it,
         * left uncopied */
        val skipped: List<File>,
    )

    /**
     * copy [files] into [dir], creating it if needed. missing files are
     * ignored, entries that are [dir] or one of its ancestors are skipped;
     * everything else is copied with a collision-suffixed name.
     */
    fun copyFilesInto(dir: File, files: List<File>): Copied {
        dir.mkdirs()
        /**
         * canonical paths let a relative or symlinked target still match its ancestors in the
         * partition below.
         */
        val targetDir = dir.canonicalFile
        val (inside, outside) = files
            .filter(File::exists)
            .partition { targetDir.startsWith(it.canonicalFile) }
        val copied = outside.map { src ->
            val dst = uniqueChildFile(dir, src.name)
            if (src.isDirectory) {
                @OptIn(ExperimentalPathApi::class)
                src.toPath().copyToRecursively(dst.toPath(), followLinks = false, overwrite = false)
            } else {
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.COPY_ATTRIBUTES)
            }
            dst
        }
        return Copied(copied = copied, skipped = inside)
    }

    /**
     * rename [file] to [newName] within its folder. throws on an invalid
     * name or when another file already has that name; a target that is
     * the same file (a differently-cased name) is allowed.
     */
    fun renameFile(file: File, newName: String): File {
        require(AssetFolders.isValidFolderName(newName)) {
            "\"$newName\" can't be an asset's name"
        }
        val target = File(file.parentFile, newName)
        // on a case-insensitive filesystem "Foo" and "foo" are the same file, so target.exists()
        // alone would reject a case-only rename.
        val caseOnlyRename = target.exists() && Files.isSameFile(file.toPath(), target.toPath())
        check(!target.exists() || caseOnlyRename) {
            "${file.parentFile.name} has a $newName already"
        }
        if (caseOnlyRename) {
            // the target is the same file, so rename through a temporary sibling
            val temp = File(file.parentFile, ".${file.name}.rename")
            Files.move(file.toPath(), temp.toPath())
            try {
                Files.move(temp.toPath(), target.toPath())
            } catch (e: IOException) {
                // restores the original name so a failed second move leaves the file as it was.
                Files.move(temp.toPath(), file.toPath()) // put it back
                throw e
            }
        } else {
            Files.move(file.toPath(), target.toPath())
        }
        return target
    }

    /**
     * move [file] into [dir], creating it if needed, and return the moved
     * file. throws if [dir] already has a file of that name.
     */
    fun moveInto(file: File, dir: File): File {
        val target = File(dir, file.name)
        check(!target.exists()) { "${dir.name} has a ${file.name} already" }
        dir.mkdirs()
        Files.move(file.toPath(), target.toPath())
        return target
    }

    /**
     * delete a file or folder, directories recursively, through [deleteRow]
     * when given. throws unless the deletion reported success and [file]
     * is gone.
     */
    fun deleteFile(file: File, deleteRow: ((File) -> Boolean)?) {
        val removed = if (deleteRow != null) {
            deleteRow(file)
        } else {
            @OptIn(ExperimentalPathApi::class)
            file.toPath().deleteRecursively()
            true
        }
        // a deleteRow that reports true while the file remains still throws.
        check(removed && !file.exists()) { "Couldn't delete ${file.absolutePath}" }
    }

    /**
     * write a copy of [image] into [dir] as a collision-suffixed png
     * ("image.png", "image (2).png", ...), returning the new file.
     */
    fun saveImageAsPng(dir: File, image: Image): File {
        dir.mkdirs()
        val target = uniqueChildFile(dir, "image.png")
        check(ImageIO.write(image.toBufferedImage(), "png", target)) {
            "No PNG writer"
        }
        return target
    }

    /** [name] in [dir], or "stem (2).ext" style on collision */
    fun uniqueChildFile(dir: File, name: String): File {
        var candidate = File(dir, name)
        val base = name.substringBeforeLast('.', name)
        // a name without a dot gets no extension: "README" becomes "README (2)", and "a.tar.gz"
        // becomes "a.tar (2).gz".
        val extension = name.substringAfterLast('.', "").takeIf { it.isNotEmpty() && it != name }
            ?.let { ".$it" } ?: ""
        var n = 2
        while (candidate.exists()) candidate = File(dir, "$base ($n)$extension").also { n++ }
        return candidate
    }

    private fun Image.toBufferedImage(): BufferedImage {
        // other image kinds are drawn onto an ARGB buffer so transparency survives the png write.
        if (this is BufferedImage) return this
        val buffered = BufferedImage(getWidth(null), getHeight(null), BufferedImage.TYPE_INT_ARGB)
        val graphics = buffered.createGraphics()
        graphics.drawImage(this, 0, 0, null)
        graphics.dispose()
        return buffered
    }
}
