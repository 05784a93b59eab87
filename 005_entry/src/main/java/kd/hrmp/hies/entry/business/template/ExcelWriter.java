/*
 * Builds an xlsx export in a streaming POI workbook that subclasses fill through wb, writes it to
 * a local temp file and uploads it to the temp-file cache, returning the full URL. An optional
 * export plugin sees the written file before the upload. The local file is deleted whether or not
 * the upload succeeds.
 */
package kd.hrmp.hies.entry.business.template;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.ImportFileUtil;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public abstract class ExcelWriter {

    private static final Log log = LogFactory.getLog(ExcelWriter.class);

    private static final String XLSX = ".xlsx";

    private static final int MAX_FILE_NAME_LENGTH = 50;

    /**
     * Shared with subclasses, which fill it before calling saveExcelFile; that call closes it, so
     * each writer produces only one file.
     */
    protected SXSSFWorkbook wb;

    public ExcelWriter() {
        // Keeps 5000 rows in memory; earlier rows are flushed to compressed temporary files.
        wb = new SXSSFWorkbook(5000);
        wb.setCompressTempFiles(true);
    }

    /**
     * Excel文件总行数超出1048576行时报错提示
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex){
        // 1048576 is the xlsx row limit, and rowIndex is zero-based. Exceeding it raises a business
        // message instead of a POI error.
        if (rowIndex >= 1048576){
            throw new KDBizException(String.format(ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数%s行，请合理设置过滤条件，分批导出。",
                    "ExcelWriter_0", "hrmp-hies-import", new Object[0]),1048576));
        }
        // Reuses an existing row so a repeated call for the same index keeps the cells already
        // written.
        SXSSFRow row = sheet.getRow(rowIndex);
        if(row == null){
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    protected String saveExcelFile(MainEntityType listEntityType, String fileName, IExportEntryPlugin plugin, RequestContext rc) throws IOException {
        // Created before the try so the finally block can always delete it.
        File tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        // The input stream is opened on the same file and is read only after the workbook is
        // written and the plugin has run.
        try( SXSSFWorkbook workbook = wb;
             FileInputStream fis = new FileInputStream(tempFile);
             OutputStream fos = new FileOutputStream(tempFile)){
            workbook.write(fos);
            // 释放SXSSF写出时产生的临时文件
            workbook.dispose();
            if(plugin != null){
                AfterExportEntryEvent afterExportEntryEvent = new AfterExportEntryEvent(listEntityType);
                afterExportEntryEvent.setFile(tempFile);
                plugin.afterExportEntry(afterExportEntryEvent);
            }
            return uploadTempFile(fileName + XLSX, fis, rc);
        }finally {
            ImportFileUtil.deleteLocalTempFile(tempFile.toPath().toString());
        }
    }

    /**
     * 上传文件到缓存
     */
    private String uploadTempFile(String fileName, InputStream in, RequestContext rc) {
        // Shortens the name to 50 characters and keeps the extension. For example, a 60-character
        // name gives trimLength 10 and suffix ".xlsx", so its first 45 characters plus ".xlsx"
        // remain. This needs a dot in the name, which saveExcelFile supplies.
        if(fileName.length() > MAX_FILE_NAME_LENGTH){
            int trimLength = fileName.length() - MAX_FILE_NAME_LENGTH;
            int suffixIndex = fileName.lastIndexOf('.');
            String suffix = fileName.substring(suffixIndex);
            fileName = fileName.substring(0, fileName.length() - trimLength - suffix.length()) + suffix;
        }
        log.info("uploadTempFile_fileName="+fileName);
        // Copies the caller's client context path into the current thread's request context before
        // the cache builds the full URL.
        if (rc != null) {
            RequestContext.get().setClientFullContextPath(rc.getClientFullContextPath());
        }

        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String url = tempFileCache.saveAsFullUrl(fileName, in, 60);
        log.info("uploadTempFile_url="+url);
        return url;
    }
}
