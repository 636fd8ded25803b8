// Stand-in for the PDF library that SignUtil calls: a page's text search through PDFBox,
// white space ignored; case-insensitive when caseSensitive is false.
package com.spire.pdf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import com.spire.pdf.general.find.PdfTextFindCollection;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class PdfPageBase {
    private final PDDocument doc;
    private final int index;

    PdfPageBase(PDDocument doc, int index) {
        this.doc = doc;
        this.index = index;
    }

    public PdfTextFindCollection findText(String text, boolean caseSensitive) {
        try {
            PDFTextStripper s = new PDFTextStripper();
            s.setStartPage(index + 1);
            s.setEndPage(index + 1);
            String page = s.getText(doc).replaceAll("\\s", ""), key = text.replaceAll("\\s", "");
            if (!caseSensitive) {
                page = page.toLowerCase();
                key = key.toLowerCase();
            }
            List<String> finds = new ArrayList<>();
            for (int i = key.isEmpty() ? -1 : page.indexOf(key); i >= 0; i = page.indexOf(key, i + key.length())) {
                // Each hit is stored as the query text itself, with no place on the page; Spire
                // instead returns PdfTextFind objects that carry the matched text and its
                // position.
                finds.add(text);
            }
            return new PdfTextFindCollection(finds.toArray(new String[0]));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
