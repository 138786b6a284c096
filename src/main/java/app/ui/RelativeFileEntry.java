package app.ui;

import java.io.File;

/** A file below an assets folder, with its '/'-separated path relative to that folder. */
public record RelativeFileEntry(String relativePath, File file) {
}
