package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Stand-in for the platform: reads the first sheet of an .xlsx file (with Apache POI) and hands
 * every row, an empty one included, to the handler as cell texts.
 */
public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) throws IOException {
        try (XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                Map<Integer, String> data = new HashMap<>();
                Row row = sheet.getRow(i);
                for (int j = 0; row != null && j < row.getLastCellNum(); j++) {
                    Cell cell = row.getCell(j);
                    String text = cell == null ? "" : formatter.formatCellValue(cell);
                    if (!text.isEmpty()) {
                        data.put(j, text);
                    }
                }
                handler.handleRow(new SheetHandler.ParsedRow(i, data));
            }
        }
    }
}
