package ge.devtool.app.ui.chrome

import java.io.File
import javax.swing.JFileChooser

/** Lets the user choose files; an empty list when cancelled. */
fun pickFiles(title: String): List<File> {
    val chooser = JFileChooser().apply {
        dialogTitle = title
        isMultiSelectionEnabled = true
        fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES
    }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFiles.toList() else emptyList()
}
