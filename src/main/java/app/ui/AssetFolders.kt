package app.ui

import java.io.File

/**
 * filesystem helpers for the asset explorer: folder scanning and folder
 * creation, each new folder holding a .gitkeep.
 */
object AssetFolders {

    /**
     * the asset root is always entered even if its own name starts with a dot; below it, hidden
     * folders and everything inside them are left out.
     */
    fun scanAssetFolders(
        projectDir: File,
        assets: List<AssetSpec>,
    ): Map<String, AssetFolderInfo> = AssetNameMapper.langFilenames(assets)
        .mapNotNull { (id, lang) ->
            val root = assetsDirOf(projectDir, lang)
            // a language without an assets folder is left out of the map rather than given an
            // empty entry.
            if (!root.isDirectory) return@mapNotNull null
            // paths use '/' and sort case-insensitively, so the order is the same on every
            // platform.
            id to AssetFolderInfo(
                dir = root,
                langFilename = lang,
                files = root.listFilesRecursive(),
                folders = root.listFilesDirsOnly(),
            )
        }.toMap()

    /** non-hidden files below this folder, skipping hidden folders, sorted by path */
    private fun File.listFilesRecursive(): List<RelativeFileEntry> =
        walkTopDown()
            .onEnter { it == this || !it.name.startsWith(".") }
            .filter { it.isFile && !it.name.startsWith(".") }
            .map { RelativeFileEntry(it.relativeTo(this).invariantSeparatorsPath, it) }
            .sortedWith(compareBy { it.relativePath().lowercase() })
            .toList()

    /** relative paths of the non-hidden folders below this one, sorted */
    private fun File.listFilesDirsOnly(): List<String> =
        walkTopDown()
            .onEnter { it == this || !it.name.startsWith(".") }
            .filter { it.isDirectory && it != this }
            .map { it.relativeTo(this).invariantSeparatorsPath }
            .sortedWith(compareBy { it.lowercase() })
            .toList()

    /** the assets folder of [langFilename] inside [projectDir] */
    fun assetsDirOf(projectDir: File, langFilename: String): File =
        File(projectDir, "$langFilename/assets")

    /** creates [dir] if needed and puts a .gitkeep in it */
    fun createKeepFolder(dir: File) {
        dir.mkdirs()
        val keep = File(dir, ".gitkeep")
        // an existing .gitkeep is left untouched; the file exists so git keeps an otherwise empty
        // folder.
        if (!keep.exists()) keep.createNewFile()
    }

    /**
     * make an empty folder [name] inside [parentRel] (relative to
     * [assetDir]) or the asset root, holding a .gitkeep.
     * throws on an invalid name or a collision.
     */
    fun createFolder(assetDir: File, parentRel: String?, name: String): File {
        require(isValidFolderName(name)) { "\"$name\" can't be a folder's name here" }
        val parent = parentRel?.let { File(assetDir, it) } ?: assetDir
        val dir = File(parent, name)
        // dir.parentFile is never null here, since dir was built from a parent.
        check(!dir.exists()) { "${dir.parentFile.name} has a $name already" }
        createKeepFolder(dir)
        return dir
    }

    /**
     * a single non-blank name segment: no path separators, no leading
     * dot, and accepted by [NameValidator].
     */
    fun isValidFolderName(name: String): Boolean =
        name.isNotBlank() && !name.startsWith(".") && '/' !in name && NameValidator.isPortableName(name)
}
