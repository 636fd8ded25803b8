// Stand-in for the PDF library that SignUtil calls: the hits of a text search.
package com.spire.pdf.general.find;

public class PdfTextFindCollection {
    private final String[] finds;

    public PdfTextFindCollection(String[] finds) {
        this.finds = finds;
    }

    public String[] getFinds() {
        return finds;
    }
}
