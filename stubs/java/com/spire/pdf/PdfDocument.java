// Stand-in for the PDF library that SignUtil calls: loading handed on to PDFBox.
package com.spire.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {
    private PDDocument doc;

    public void loadFromStream(InputStream in) {
        try {
            doc = PDDocument.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Pages getPages() {
        return new Pages();
    }

    public void close() throws IOException {
        doc.close();
    }

    public class Pages {
        public int getCount() {
            return doc.getNumberOfPages();
        }

        public PdfPageBase get(int index) {
            return new PdfPageBase(doc, index);
        }
    }
}
