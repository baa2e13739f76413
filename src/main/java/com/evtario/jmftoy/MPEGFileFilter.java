/*
 * Swing file-chooser filter that accepts directories, so the user can browse into them, and files
 * with any of six MPEG-related extensions.
 */
package com.evtario.jmftoy;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class MPEGFileFilter extends FileFilter {
    public boolean accept(File f) {
        // Lowercasing makes the match case-insensitive, so "CLIP.TS" is accepted.
        String str = f.getName().toLowerCase();
        return str.endsWith(".mpg") || str.endsWith(".mpeg") ||
               str.endsWith(".ts")  || str.endsWith(".pcap") ||
               str.endsWith(".3gp") || str.endsWith(".mp4") ||
               f.isDirectory();
    }

    public String getDescription() {
        return "MPEG & friends (*.mpg;mpeg;ts;pcap;3gp;mp4)";
    }
}
