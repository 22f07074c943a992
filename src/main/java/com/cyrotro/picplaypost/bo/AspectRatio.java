package com.cyrotro.picplaypost.bo;

/**
 * A frame shape such as "4:3": its label, the size the editor lays the frame out at and the size
 * it is exported at.
 */
public class AspectRatio {
    private final String label;
    private final int width;
    private final int height;
    private final int exportWidth;
    private final int exportHeight;

    public AspectRatio(String label, int width, int height, int exportWidth, int exportHeight) {
        this.label = label;
        this.width = width;
        this.height = height;
        this.exportWidth = exportWidth;
        this.exportHeight = exportHeight;
    }

    public String getLabel() {
        return label;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getExportWidth() {
        return exportWidth;
    }

    public int getExportHeight() {
        return exportHeight;
    }
}
