package kd.hrmp.hies.entry.core.parse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import kd.hr.impt.core.parse.SheetHandler;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Streams an uploaded xlsx sheet by sheet through a SheetHandler (SAX, so large files are not
 * loaded whole). With an import context only its effective sheets are read, which leaves out the
 * template's dropdown and base data sheets; without one every sheet is read. Reading stops after
 * the sheet in which the handler was interrupted. Exceptions thrown by the handler propagate as
 * they are.
 */
public class EntryExcelReader {

    private final EntryImportContext importContext;

    public EntryExcelReader(EntryImportContext importContext) {
        this.importContext = importContext;
    }

    public void read(File file, SheetHandler handler)
            throws IOException, OpenXML4JException, SAXException, ParserConfigurationException {
        try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ)) {
            XSSFReader reader = new XSSFReader(pkg);
            SharedStrings sharedStrings = reader.getSharedStringsTable();
            StylesTable stylesTable = reader.getStylesTable();
            List<String> sheetNames = getSheetNames(reader);
            XSSFReader.SheetIterator sheets = reader.getSheetIterator();
            while (sheets.hasNext() && !handler.isInterrupt()) {
                try (InputStream in = sheets.next()) {
                    String sheetName = sheets.getSheetName();
                    if (!sheetNames.contains(sheetName)) {
                        continue;
                    }
                    Comments comments = sheets.getSheetComments();
                    handler.initSheet(sheetName, sheetNames, sharedStrings, stylesTable,
                        comments instanceof CommentsTable ? (CommentsTable) comments : null);
                    XMLReader xmlReader = XMLHelper.newXMLReader();
                    xmlReader.setContentHandler(handler);
                    xmlReader.parse(new InputSource(in));
                }
            }
        }
    }

    /**
     * The names of the sheets to read, in workbook order.
     */
    private List<String> getSheetNames(XSSFReader reader) throws IOException, OpenXML4JException {
        List<String> names = new ArrayList<>();
        XSSFReader.SheetIterator sheets = reader.getSheetIterator();
        while (sheets.hasNext()) {
            sheets.next().close();
            names.add(sheets.getSheetName());
        }
        List<String> effectSheetNames = importContext == null ? null : importContext.getEffectSheetNames();
        if (effectSheetNames == null || effectSheetNames.isEmpty()) {
            return names;
        }
        return names.stream().filter(effectSheetNames::contains).collect(Collectors.toList());
    }
}
