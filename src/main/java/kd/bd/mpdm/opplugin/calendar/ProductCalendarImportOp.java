/*
 * Imports production calendars from spreadsheet attachments by rewriting each uploaded sheet into
 * the layout the batch importer reads, then handing the rewritten copy over. For each file,
 * resolveExcel reads all rows with readExcel. overWriteList then checks the data rows, groups
 * consecutive rows by calendar number, and for each group lets overWriteData expand the
 * start-to-end period into one row per day, each tagged with a date type. The rebuilt workbook
 * gets a four-row header from createExcelTemp, threeLineCell and fourLineCell, and its 17 columns
 * match the indices overWriteData fills. Any row error or exception drops the whole file;
 * otherwise BatchImportSheetHandler reads the rebuilt stream.
 */
package kd.bd.mpdm.opplugin.calendar;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.calendar.CalendarWeekEnum;
import kd.bd.mpdm.common.consts.CalendarConsts;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.BatchImportSheetHandler;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ProductCalendarImportOp extends BatchImportPlugin {
    /**
     * Static so that the static safeClose can log through it as well.
     */
    private static Log log = LogFactory.getLog(ProductCalendarImportOp.class);

    @Override
    protected void resolveExcel() {
        // 逐个解析导入附件
        FileService service = FileServiceFactory.getAttachmentFileService();
        // One reader serves every attachment, and it only ever parses the rebuilt in-memory
        // workbook, never the uploaded stream.
        ExcelReader reader = new ExcelReader();
        // Each URL is handled on its own: on failure the code logs a message, registers an empty
        // ImportBillData and marks that URL resolved, then the loop moves on to the next file.
        for (String url : ctx.getAllUrls())
        {
            // 附件流读取
            InputStream in = null;
            try {
                in = service.getInputStream(url);
                InputStream newIn = null;
                // Filled by overWriteList with the sheet row index mapped to its formatted
                // message; any entry stops the import of this file.
                Map<Integer,String> error = Maps.newHashMapWithExpectedSize(1);
                Map<Integer,Integer> oldExcelRelIndex = new HashMap<>(16);
                try {
                    // Excel表格数据读取
                    List<Map<Integer, String>> excelList = readExcel(in);
                    // readExcel has already closed in. overWriteList returns an in-memory copy of
                    // the rewritten workbook, which later replaces in, so the finally block closes
                    // that copy.
                    newIn = overWriteList(excelList, error,oldExcelRelIndex);
                    // All row errors for the file are logged as one message, one line per row, and
                    // none of its calendars is imported.
                    if(error != null && error.size() > 0){
                        StringBuilder allError = new StringBuilder();
                        for(Map.Entry<Integer,String> rowError : error.entrySet()){
                            allError.append(rowError.getValue()).append("\n\r");
                        }
                        ctx.getLogger(url).log(0, allError.toString());
                        // An empty bill with zero counts, followed by setResolveComplete, lets the
                        // framework finish this URL without saving any calendar.
                        ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
                        ctx.setResolveComplete(url);
                        continue;
                    }
                    // 优先使用重写后的数据流
                    if (null == newIn){
                        in = service.getInputStream(url);
                    }else{
                        in = newIn;
                    }
                    // 构建主实体类型
                    mainEntityType = buildMainEntityType(new JSONObject());
                    // When buildMainEntityType returns a QueryEntityType, its main entity type is
                    // used, so the sheet handler maps the columns against the bill entity.
                    if (mainEntityType instanceof QueryEntityType) {
                        mainEntityType = ((QueryEntityType) mainEntityType).getMainEntityType();
                    }
                    // The handler reads the rebuilt sheet: the four header rows from
                    // createExcelTemp, then the per-day rows produced by overWriteData.
                    reader.read(in, new BatchImportSheetHandler(ctx, mainEntityType, url));
                }
                catch (Throwable ex) {
                    // Any exception while reading, checking or rebuilding the workbook is shown to
                    // the user as the generic invalid-data message; the stack trace goes only to
                    // the server log.
                    String importErrMsg = ResManager.loadKDString("输入的数据不合法，请按照批注正确填写。", "ProductCalendarImportOp_1", "bd-mpdm-opplugin", new Object[0]);
                    log.error("生产日历引入失败，异常为：", ex);
                    ctx.getLogger(url).log(0, importErrMsg);
                    ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
                    ctx.setResolveComplete(url);
                }
            }
            catch (Throwable e) {
                // Reached when the attachment stream cannot be opened at all; handled the same way
                // as the inner catch.
                String importErrMsg = ResManager.loadKDString("输入的数据不合法，请按照批注正确填写。", "ProductCalendarImportOp_1", "bd-mpdm-opplugin", new Object[0]);
                log.error("生产日历引入失败，异常为：", e);
                ctx.getLogger(url).log(0, importErrMsg);
                ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
                ctx.setResolveComplete(url);
            }
            finally {
                // 资源回收
                safeClose(in);
            }
        }
    }

    /**
     * Checks the data rows and returns the rewritten workbook as an in-memory stream; row problems
     * go into error, keyed by row index, instead of being thrown. Row 2 of excelList supplies each
     * column's field key, and data starts at row 4. A row with a new number opens a calendar group
     * and must carry a start date, an end date and date types. Later rows whose number is blank or
     * the same add more date types to that group. A group is flushed through overWriteData when
     * the next group opens or the input ends.
     */
    private InputStream overWriteList(List<Map<Integer, String>> excelList,Map<Integer,String> error,Map<Integer,Integer> oldExcelRelIndex) throws ParseException, IOException {
        ByteArrayOutputStream baos = null;
        ByteArrayInputStream newIn = null;
        SXSSFWorkbook newExcel = null;
        // Default lenient formatter, used to reparse checked dates and write them back out as
        // zero-padded yyyy-MM-dd.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try
        {
            //最终覆盖的全部数据
            List<List<String>> overrideList = new ArrayList<>(16);
            newExcel = new SXSSFWorkbook();
            //模板
            newExcel = createExcelTemp(excelList,newExcel);
            // Allowed years depend on the current year: if it is Y, both start and end dates must
            // fall in Y-3 through Y+10.
            int year = getYear(new Date());
            int startYear = year - 3;
            int endYear = year + 10;
            Sheet newSheet = newExcel.getSheetAt(0);
            if(excelList != null && excelList.size() > 0){
                //用来记录相同导入字段的每一行的数据
                Map<String,String> dataCellMap = new HashMap<>(16);
                //每一个生产日历对应一组日期类型
                Set<String> datetypes = new HashSet<>(2);
                // The third sheet row holds the field keys; the key in column j names the value in
                // column j of every data row, and attrMap.size() limits how many columns are read.
                Map<Integer,String> attrMap = excelList.get(2);
                // Index 4 is the first row after the four header rows.
                for(int i = 4;i<excelList.size();i++){
                    // The prefix contains %1$s, which is filled with i + 1 when an error is
                    // stored, so list index 4 is reported as row 5.
                    StringBuilder errmessagebd = new StringBuilder(ResManager.loadKDString("生产日历引入错误信息：第%1$s行", "ProductCalendarImportOp_11", "bd-mpdm-opplugin", new Object[0]));
                    Map<Integer,String> dataMap = excelList.get(i);
                    //  key为列名，value为实际数据
                    Map<String,String> attrDataMap = new HashMap<>(dataMap.size());
                    for(int j=0;j < attrMap.size();j++){
                        String data = dataMap.get(j);
                        String key = attrMap.get(j);
                        // Slashes become dashes, so both yyyy/MM/dd and yyyy-MM-dd input parse
                        // with the single yyyy-MM-dd pattern.
                        if(data != null && ("startdate".equals(key) || "enddate".equals(key))){
                            data = data.replaceAll("/", "-");
                        }
                        attrDataMap.put(key,data);
                    }
                    String number = attrDataMap.get("number");
                    String datetype = attrDataMap.get("datetype");
                    String startdate = attrDataMap.get("startdate");
                    String enddate = attrDataMap.get("enddate");
                    // Read from the same column as datetype; both variables hold the date-type
                    // text.
                    String restdatetype = attrDataMap.get("datetype");
                    // A continuation row has a blank number or the number of the group held in
                    // dataCellMap. If a group's opening row failed, dataCellMap is empty. Rows
                    // repeating that number are then handled as a new group, and blank-number rows
                    // get the date-type parse error because no start date is stored. A
                    // continuation row with no datetype adds nothing and raises no error.
                    if(number == null || number.length() <= 0 || number.equals(dataCellMap.get("number"))){
                        //验证假期类型与日期是否对应
                        if (null != datetype){
                            // Null dates make analysisDatetype check the listed dates against the
                            // start and end dates stored for the group.
                            String errormessage = analysisDatetype(restdatetype,datetypes,null,null,dataCellMap);
                            if(StringUtils.isNotBlank(errormessage)){
                                error.put(i, String.format(errmessagebd.append(errormessage).toString(), i + 1));
                            }
                        }
                    }else{
                        //是否为下一组日期数据，覆盖之前的
                        if(dataCellMap.get("number") != null && dataCellMap.get("number").length() > 0){
                            // The previous group is written out before this one starts; clearing
                            // both collections keeps its fields and date types out of the new
                            // group.
                            overrideList = overWriteData(dataCellMap,datetypes,overrideList);
                            dataCellMap.clear();
                            datetypes.clear();
                        }
                        // An opening row must have all three values; if any is missing, an error
                        // is recorded and the row is skipped, leaving dataCellMap empty.
                        if (StringUtils.isBlank(startdate) || StringUtils.isBlank(enddate) || StringUtils.isBlank(restdatetype)){
                            error.put(i,String.format(errmessagebd.append(ResManager.loadKDString("请填写开始时间，结束时间，休息日类型。", "ProductCalendarImportOp_7", "bd-mpdm-opplugin", new Object[0])).toString(),i+1));
                            continue;
                        }
                        String errormessage = analysisDate(startdate);
                        if(StringUtils.isNotBlank(errormessage)){
                            error.put(i,String.format(errmessagebd.append(errormessage).toString(),i+1));
                            continue;
                        }
                        Date date = sdf.parse(startdate);
                        int impStartYear = getYear(date);
                        if(impStartYear < startYear || impStartYear > endYear){
                            // String.format fills %1$s with the row number and %2$s and %3$s with
                            // the allowed year bounds inside the message.
                            error.put(i,String.format(errmessagebd.append(ResManager.loadKDString("开始日期超出有效期间可选范围：%2$s年~%3$s年。", "ProductCalendarImportOp_8", "bd-mpdm-opplugin", new Object[0])).toString(),i+1,startYear,endYear));
                            continue;
                        }
                        // Periods must cover whole months, so the start date has to be day 1.
                        if(DateUtils.getDay(date) != 1){
                            error.put(i,String.format(errmessagebd.append(ResManager.loadKDString("开始日期必须从当月第一天开始。", "ProductCalendarImportOp_12", "bd-mpdm-opplugin", new Object[0])).toString(),i+1));
                            continue;
                        }
                        // Reformatting pads an unpadded input such as a four-digit year with a
                        // one-digit month and day to 10 characters. overWriteData's substring
                        // offsets and the string comparison below depend on this.
                        startdate = sdf.format(date);
                        errormessage = analysisDate(enddate);
                        if(StringUtils.isNotBlank(errormessage)){
                            error.put(i,String.format(errmessagebd.append(errormessage).toString(),i+1));
                            continue;
                        }
                        date = sdf.parse(enddate);
                        int impEndYear = getYear(date);
                        if(impEndYear < startYear || impEndYear > endYear){
                            error.put(i,String.format(errmessagebd.append(ResManager.loadKDString("结束日期超出有效期间可选范围：%2$s年~%3$s年。", "ProductCalendarImportOp_9", "bd-mpdm-opplugin", new Object[0])).toString(),i+1,startYear,endYear));
                            continue;
                        }
                        // The last day of the end date's month: a 30-day month requires day 30,
                        // and February requires 28 or 29 depending on the year.
                        Date currentLastDay = DateUtils.getLastDayOfMonth(impEndYear, DateUtils.getMonth(date));
                        if (DateUtils.getDay(date) != DateUtils.getDay(currentLastDay)){
                            error.put(i,String.format(errmessagebd.append(ResManager.loadKDString("结束日期必须从当月最后一天开始。", "ProductCalendarImportOp_13", "bd-mpdm-opplugin", new Object[0])).toString(),i+1));
                            continue;
                        }
                        enddate = sdf.format(date);

                        // Zero-padded yyyy-MM-dd strings sort in date order, so comparing them as
                        // text gives the date order.
                        if(startdate.compareTo(enddate) > 0){
                            error.put(i,String.format(errmessagebd.append(ResManager.loadKDString("开始时间大于结束时间，请修改。", "ProductCalendarImportOp_10", "bd-mpdm-opplugin", new Object[0])).toString(),i+1));
                            continue;
                        }
                        // A null dataCellMap is safe here because both dates are non-blank, so
                        // analysisDatetype never reads it.
                        errormessage = analysisDatetype(restdatetype,datetypes,startdate,enddate,null);
                        if(StringUtils.isNotBlank(errormessage)){
                            error.put(i, String.format(errmessagebd.append(errormessage).toString(), i + 1));
                            continue;
                        }
                        //如果有错误，不进行记录
                        dataCellMap.put("number", number);
                        // Only the opening row's name and organization are kept for the group;
                        // these columns on continuation rows are ignored.
                        dataCellMap.put("name.zh_CN", attrDataMap.get("name.zh_CN"));
                        dataCellMap.put("createorg.number", attrDataMap.get("createorg.number"));
                        dataCellMap.put("createorg.name", attrDataMap.get("createorg.name"));
                        dataCellMap.put("startdate", startdate);
                        dataCellMap.put("enddate", enddate);
                    }
                }
                // Flushes the last group, since no following number triggers it; a last group
                // whose opening row failed is empty and is not written.
                if(dataCellMap.size() > 0){
                    overrideList = overWriteData(dataCellMap,datetypes,overrideList);
                }
            }
            // Rows are appended after the last existing row, so the first generated row lands at
            // index 4, below the four template rows.
            for(int i = 0;i< overrideList.size();i++){
                int num = newSheet.getLastRowNum()+1;
                Row newRow = newSheet.createRow(num);
                List<String> rowCells = overrideList.get(i);
                for(int j = 0;j < rowCells.size();j++){
                    newRow.createCell(j).setCellValue(rowCells.get(j));
                }
            }
            //创建流
            baos = new ByteArrayOutputStream(1024);
            // The whole workbook is written to memory; the workbook and the buffer are closed in
            // finally, and the returned stream reads from a copied byte array.
            newExcel.write(baos);
            newIn =  new ByteArrayInputStream(baos.toByteArray());
        }finally {
            //关闭输出流
            if(baos != null){
                baos.close();
            }
            if(newExcel != null){
                //关闭资源
                newExcel.close();
            }
        }
        return newIn;
    }

    /**
     * Calendar year of the date, using the default time zone.
     */
    private int getYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.YEAR);
    }


    //导入开始时间和结束时间格式校验
    private String analysisDate(String datetemp) {
        // An empty string means the value parsed; any other return is the localized format
        // message.
        String error = "";
        try{
            // A new lenient formatter, so out-of-range fields roll over instead of failing; only
            // input that cannot be parsed at all produces the message.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(datetemp);
            datetemp = sdf.format(date);
            return error;
        }catch (Exception e){
            error = ResManager.loadKDString("时间格式必须为yyyy-MM-dd或yyyy/MM/dd。", "ProductCalendarImportOp_6", "bd-mpdm-opplugin", new Object[0]);
            return error;
        }
    }

    /**
     * Returns a new list holding the single control key btndownload on every call.
     */
    public List<String> getDefaultLockUIs() {
        List<String> list = new ArrayList<>();
        list.add("btndownload");
        return list;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Passes the rows and logger unchanged to the base save.
        return super.save(rowdatas, logger);
    }

    /**
     * 构建最终导入数据
     * @param dataCellMap
     * @param datetypes
     * @param overrideList
     * @return
     */
    private List<List<String>> overWriteData(Map<String,String> dataCellMap,Set<String> datetypes,List<List<String>> overrideList) throws ParseException {
        // Turns one checked group into sheet rows appended to overrideList, one per day from start
        // to end inclusive, and returns that same list. Columns 0-3 come from fixed offsets in the
        // zero-padded dates: the year at 0-4 and the month at 5-7. Columns 4-5 and 13-14 come from
        // the stored group fields. Columns 6-12 hold one rest flag per weekday, Sunday first, in
        // the order threeLineCell labels them.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Map<Integer,String> datamap = new HashMap<>(32);
        String startDate = dataCellMap.get("startdate");
        String endDate = dataCellMap.get("enddate");
        //CHECKSTYLE:OFF
        datamap.put(0,startDate.substring(0,4));
        datamap.put(1,startDate.substring(5,7));
        datamap.put(2,endDate.substring(0,4));
        datamap.put(3,endDate.substring(5,7));
        datamap.put(4,dataCellMap.get("number"));
        datamap.put(5,dataCellMap.get("name.zh_CN"));
        //初始化周休日，默认非
        datamap.put(6, CalendarConsts.FREEDAY_FALSE);
        datamap.put(7,CalendarConsts.FREEDAY_FALSE);
        datamap.put(8,CalendarConsts.FREEDAY_FALSE);
        datamap.put(9,CalendarConsts.FREEDAY_FALSE);
        datamap.put(10,CalendarConsts.FREEDAY_FALSE);
        datamap.put(11,CalendarConsts.FREEDAY_FALSE);
        datamap.put(12,CalendarConsts.FREEDAY_FALSE);
        //CHECKSTYLE:ON
        datamap.put(13,dataCellMap.get("createorg.number"));
        datamap.put(14,dataCellMap.get("createorg.name"));
        //要插入的日期分录值
        Map<String,String> dateentryMap = new HashMap<>(64);
        //周休日集合 周日，周一...
        Set<String> freeDateSet = new HashSet<>();
        // Each entry has the form type=item,item and is cut at its first '='. A later entry
        // overwrites an earlier one for the same date, and datetypes is a HashSet, so which of two
        // types naming the same date wins does not follow the input order.
        for(String datetype : datetypes){
            String type = datetype.substring(0,datetype.indexOf('='));
            String data = datetype.substring(datetype.indexOf('=')+1);
            // Full-width commas are turned into ASCII commas, so either form separates items.
            data = data.replace('，', ',');
            String[] dates = data.split(",");
            for(String date : dates){
                if(date != null && date.length() > 0){
                    // Line breaks left over from multi-line cells are removed, so the item can
                    // parse as a date or match a weekday name.
                    date = date.replaceAll("\n","");
                    date = date.replaceAll("\r","");
                    // An explicit date keeps its own type and is stored zero-padded. isDate sets
                    // this sdf to strict parsing for the rest of the method.
                    if (isDate(date,sdf)){
                        Date datenew = sdf.parse(date);
                        dateentryMap.put(sdf.format(datenew),type);
                    }else if (!isDate(date,sdf)&&CalendarConsts.IMPORT_FREEDAY.equals(type)) {
                        switch (date){
                            case "周日":
                                datamap.put(6,CalendarConsts.FREEDAY_TRUE);
                                freeDateSet.add(CalendarWeekEnum.ISSUNRESTIMPORT.getValue());
                                break;
                            case "周一":
                                datamap.put(7,CalendarConsts.FREEDAY_TRUE);
                                freeDateSet.add(CalendarWeekEnum.ISMONRESTIMPORT.getValue());
                                break;
                            case "周二":
                                datamap.put(8,CalendarConsts.FREEDAY_TRUE);
                                freeDateSet.add(CalendarWeekEnum.ISTUERESTIMPORT.getValue());
                                break;
                            case "周三":
                                datamap.put(9,CalendarConsts.FREEDAY_TRUE);
                                freeDateSet.add(CalendarWeekEnum.ISWEDRESTIMPORT.getValue());
                                break;
                            case "周四":
                                datamap.put(10,CalendarConsts.FREEDAY_TRUE);
                                freeDateSet.add(CalendarWeekEnum.ISTHURESTIMPORT.getValue());
                                break;
                            case "周五":
                                datamap.put(11,CalendarConsts.FREEDAY_TRUE);
                                freeDateSet.add(CalendarWeekEnum.ISFRIRESTIMPORT.getValue());
                                break;
                            case "周六":
                                datamap.put(12,CalendarConsts.FREEDAY_TRUE);
                                freeDateSet.add(CalendarWeekEnum.ISSATRESTIMPORT.getValue());
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        //计算开始结束之间的所有日期
        List<String> alldate = getBetweenDate(startDate,endDate);
        // Days with no explicit entry become rest days when their weekday is in freeDateSet and
        // workdays otherwise. For example, if Sunday is listed, every unlisted Sunday in the
        // period becomes a rest day.
        for (String date : alldate){
            Date freedate = sdf.parse(date);
            // An explicit entry for a date takes precedence over the weekday default.
            if (dateentryMap.get(date) != null){
                continue;
            }
            if(freeDateSet != null && freeDateSet.contains(getWeekOfDate(freedate))){
                dateentryMap.put(date, CalendarConsts.IMPORT_FREEDAY);
            }else {
                //工作日
                dateentryMap.put(date,CalendarConsts.IMPORT_WORKDAY);
            }
        }
        if(dateentryMap != null && dateentryMap.size() > 0){
            // HashMap iteration order is not guaranteed, so the per-day rows need not come out in
            // calendar order.
            Iterator<Map.Entry<String, String>> iterator = dateentryMap.entrySet().iterator();
            //首行包含实体头信息数据；initCellList会移除已取出的字段，后续行只带日期和日期类型
            boolean bool = true;
            while(iterator.hasNext()){
                Map.Entry<String, String> e = iterator.next();
                String date = e.getKey();
                //CHECKSTYLE:OFF
                if(bool){
                    // Column 15 holds the work date and column 16 its type, matching WORKDATE and
                    // DATETYPE in the header rows.
                    datamap.put(15,date);
                    datamap.put(16,dateentryMap.get(date));
                    overrideList.add(initCellList(datamap,17));
                }else{
                    overrideList.add(initCellList(datamap,17));
                }
                //CHECKSTYLE:ON
            }
        }
        return overrideList;
    }

    /**
     *  假期类型格式校验
     * @param datetype
     * @param datetypes
     * @return
     */
    private String analysisDatetype(String datetype, Set<String> datetypes,String startDate,String endDate,Map<String,String> dataCellMap) {
        // Returns an empty string when the cell is valid, otherwise a localized message; on
        // success the cell's segments are added to datetypes. Blank startDate or endDate are taken
        // from dataCellMap. If neither source supplies them, the range cannot be built and the
        // parse-error message is returned.
        String error = "";
        //CHECKSTYLE:OFF
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            //格式：类型=日期1，日期2，日期3，日期4
            //日期可为yyyy-MM-dd，休息日类型还可填写周日~周六
            Set<String> datatypeSet = Sets.newHashSetWithExpectedSize(16);
            datatypeSet.add(datetype);
            //分割休假和调休
            datatypeSet = getDateType(datatypeSet, CalendarConsts.IMPORT_FREEDAY);
            datatypeSet = getDateType(datatypeSet, CalendarConsts.IMPORT_HOLIDAY);
            if(StringUtils.isBlank(startDate)){
                startDate = dataCellMap.get("startdate");
            }
            if(StringUtils.isBlank(endDate)){
                endDate = dataCellMap.get("enddate");
            }
            //计算开始结束之间的所有日期
            List<String> alldate = getBetweenDate(startDate,endDate);
            String type = "";
            for (String datatypestr : datatypeSet){
                type = datatypestr.substring(0,datetype.indexOf('='));
                // A cell that starts with '=' has an empty prefix and is rejected here.
                if(StringUtils.isBlank(type)){
                    error = ResManager.loadKDString("休息日类型解析错误，请正确填写。", "ProductCalendarImportOp_4", "bd-mpdm-opplugin", new Object[0]);
                    return error;
                }
                String data = datatypestr.substring(datetype.indexOf('=')+1);
                data = data.replace('，', ',');
                String[] dates = data.split(",");
                for(String date : dates){
                    if(date != null && date.length() > 0){
                        date = date.replaceAll("\n","");
                        date = date.replaceAll("\r","");
                        // Strict check; a date outside alldate, for example one in the month after
                        // the end date, fails the whole cell.
                        if (isDate(date,sdf)){
                            Date datenew = sdf.parse(date);
                            String dateStr = sdf.format(datenew);
                            if (!alldate.contains(dateStr)){
                                error = ResManager.loadKDString("休息日类型配置时间未在可用范围内，请正确填写。", "ProductCalendarImportOp_5", "bd-mpdm-opplugin", new Object[0]);
                                return error;
                            }
                        }else {
                            // A non-date item is allowed only under the rest-day type, and only as
                            // one of the seven weekday names listed below.
                            if (isDate(date,sdf) || !CalendarConsts.IMPORT_FREEDAY.equals(type)){
                                error = ResManager.loadKDString("休息日类型解析错误，请正确填写。", "ProductCalendarImportOp_4", "bd-mpdm-opplugin", new Object[0]);
                                return error;
                            }
                            switch (date){
                                case "周日":
                                case "周一":
                                case "周二":
                                case "周三":
                                case "周四":
                                case "周五":
                                case "周六":
                                    break;
                                default:
                                    error = ResManager.loadKDString("休息日类型解析错误，请正确填写。", "ProductCalendarImportOp_4", "bd-mpdm-opplugin", new Object[0]);
                                    return error;
                            }
                        }
                    }
                }
            }
            // Only entries that passed every check join the group's datetypes.
            datetypes.addAll(datatypeSet);
            return error;
        }catch (Exception e){
            // Any runtime failure, such as a cell without '=' making substring throw or missing
            // group dates, is returned as the parse-error message.
            log.error(e);
            error = ResManager.loadKDString("休息日类型解析错误，请正确填写。", "ProductCalendarImportOp_4", "bd-mpdm-opplugin", new Object[0]);
            return error;
        }
        //CHECKSTYLE:ON
    }

    private Set<String> getDateType(Set<String> datatypeSet,String datetype){
        // Splits each string at every occurrence of datetype and rebuilds the pieces: a piece that
        // begins with '=' gets the type name put back in front, and other non-blank pieces are
        // kept as they are. A cell that is only the type name, '=' and items comes back unchanged,
        // because the split yields a blank piece and '=items'. Strings that do not contain the
        // name pass through as they are. String.split treats the name as a regular expression.
        Set<String> result = Sets.newHashSetWithExpectedSize(datatypeSet.size()*2);
        for(String datatypes : datatypeSet){
            //按类型名称拆分，拆出的片段重新拼上类型名称
            String[] splits = datatypes.split(datetype);
            if(splits.length >= 2){
                for(String split : splits){
                    if(StringUtils.isNotBlank(split)){
                        if(split.startsWith("=")){
                            result.add(datetype+split);
                        }else{
                            result.add(split);
                        }
                    }
                }
            }else if(splits.length <= 1){
                result.addAll(Arrays.asList(splits));
            }
        }
        return result;
    }

    /**
     * 校验日期格式
     * @param value
     * @param sdf
     * @return
     */
    public static boolean isDate(String value,SimpleDateFormat sdf){
        // Strict parse from the start of value. It returns false when nothing parses or when more
        // characters were consumed than the formatted result has. An unpadded date with a
        // one-digit month and day consumes 8 characters against 10 formatted, so it is accepted.
        ParsePosition pos = new ParsePosition(0);
        try
        {
            // This changes the caller's formatter, which stays strict after the call returns.
            sdf.setLenient(false);
            Date date = sdf.parse(value, pos);
            if (date == null) {
                return false;
            }
            if (pos.getIndex() > sdf.format(date).length()) {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * 第三行写入字段名称
     * @param row3
     */
    private void threeLineCell(Row row3){
        //CHECKSTYLE:OFF
        row3.createCell(0).setCellValue(CalendarWeekEnum.EXPIRINGYEARFROM.getName());
        row3.createCell(1).setCellValue(CalendarWeekEnum.EXPIRINGMONTHFROM.getName());
        row3.createCell(2).setCellValue(CalendarWeekEnum.EXPIRINGYEARTO.getName());
        row3.createCell(3).setCellValue(CalendarWeekEnum.EXPIRINGMONTHTO.getName());
        row3.createCell(4).setCellValue(CalendarWeekEnum.NUMBER.getName());
        row3.createCell(5).setCellValue(CalendarWeekEnum.NAME.getName());
        row3.createCell(6).setCellValue(CalendarWeekEnum.ISSUNRESTIMPORT.getName());
        row3.createCell(7).setCellValue(CalendarWeekEnum.ISMONRESTIMPORT.getName());
        row3.createCell(8).setCellValue(CalendarWeekEnum.ISTUERESTIMPORT.getName());
        row3.createCell(9).setCellValue(CalendarWeekEnum.ISWEDRESTIMPORT.getName());
        row3.createCell(10).setCellValue(CalendarWeekEnum.ISTHURESTIMPORT.getName());
        row3.createCell(11).setCellValue(CalendarWeekEnum.ISFRIRESTIMPORT.getName());
        row3.createCell(12).setCellValue(CalendarWeekEnum.ISSATRESTIMPORT.getName());
        row3.createCell(13).setCellValue(CalendarWeekEnum.CREATEORG_NUMBER.getName());
        row3.createCell(14).setCellValue(CalendarWeekEnum.CREATEORG_NAME.getName());
        row3.createCell(15).setCellValue(CalendarWeekEnum.WORKDATE.getName());
        row3.createCell(16).setCellValue(CalendarWeekEnum.DATETYPE.getName());
        //CHECKSTYLE:ON
    }

    /**
     * 创建表格模板
     * @param excelList
     * @param newExcel
     * @return
     */
    private SXSSFWorkbook createExcelTemp(List<Map<Integer, String>> excelList,SXSSFWorkbook newExcel){
        // Adds a sheet, writes the four header rows and returns the same workbook. Because it
        // reads excelList.get(0).get(0), an upload with no rows fails here and reaches
        // resolveExcel's catch.
        Sheet newExcelSheet = newExcel.createSheet();
        //CHECKSTYLE:OFF
        //第一行数据创建
        Row row1 = newExcelSheet.createRow(0);
        Row row2 = newExcelSheet.createRow(1);
        Row row3 = newExcelSheet.createRow(2);
        Row row4 = newExcelSheet.createRow(3);
        //头信息复制
        row1.createCell(0).setCellValue(excelList.get(0).get(0));
        // Row 1 places the dateentry entry label above column 15, where the per-day fields begin.
        row1.createCell(15).setCellValue(ResManager.loadKDString("单据体 # dateentry", "ProductCalendarImportOp_2", "bd-mpdm-opplugin", new Object[0]));
        row2.createCell(0).setCellValue(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求", "ProductCalendarImportOp_3", "bd-mpdm-opplugin", new Object[0]));
        //第三行数据复制
        threeLineCell(row3);
        //第四行数据复制
        fourLineCell(row4);
        //CHECKSTYLE:ON
        return newExcel;
    }

    /**
     *  第四行写入字段标识
     * @param row4
     */
    private void fourLineCell(Row row4){
        //CHECKSTYLE:OFF
        row4.createCell(0).setCellValue(CalendarWeekEnum.EXPIRINGYEARFROM.getValue());
        row4.createCell(1).setCellValue(CalendarWeekEnum.EXPIRINGMONTHFROM.getValue());
        row4.createCell(2).setCellValue(CalendarWeekEnum.EXPIRINGYEARTO.getValue());
        row4.createCell(3).setCellValue(CalendarWeekEnum.EXPIRINGMONTHTO.getValue());
        row4.createCell(4).setCellValue(CalendarWeekEnum.NUMBER.getValue());
        row4.createCell(5).setCellValue(CalendarWeekEnum.NAME.getValue());
        row4.createCell(6).setCellValue(CalendarWeekEnum.ISSUNRESTIMPORT.getValue());
        row4.createCell(7).setCellValue(CalendarWeekEnum.ISMONRESTIMPORT.getValue());
        row4.createCell(8).setCellValue(CalendarWeekEnum.ISTUERESTIMPORT.getValue());
        row4.createCell(9).setCellValue(CalendarWeekEnum.ISWEDRESTIMPORT.getValue());
        row4.createCell(10).setCellValue(CalendarWeekEnum.ISTHURESTIMPORT.getValue());
        row4.createCell(11).setCellValue(CalendarWeekEnum.ISFRIRESTIMPORT.getValue());
        row4.createCell(12).setCellValue(CalendarWeekEnum.ISSATRESTIMPORT.getValue());
        row4.createCell(13).setCellValue(CalendarWeekEnum.CREATEORG_NUMBER.getValue());
        row4.createCell(14).setCellValue(CalendarWeekEnum.CREATEORG_NAME.getValue());
        row4.createCell(15).setCellValue(CalendarWeekEnum.WORKDATE.getValue());
        row4.createCell(16).setCellValue(CalendarWeekEnum.DATETYPE.getValue());
        //CHECKSTYLE:ON
    }

    /**
     * 初始化单元格数据
     * @param map
     * @param number
     * @return
     */
    private List<String> initCellList(Map<Integer,String> map,Integer number){
        // Builds a row of number cells from map, taking the value stored under each index or an
        // empty string, and removes every key it uses, so map is consumed. A null or empty map
        // yields an empty list rather than number blanks.
        List<String> cellList = new ArrayList<>(number);
        boolean isNullMap = map == null || map.size() <= 0;
        for(int i = 0;i < number;i++){
            if(!isNullMap){
                boolean iscell = false;
                for (Map.Entry<Integer, String> entry : map.entrySet()) {
                    // getKey() unboxes to int here, so the keys are compared by value.
                    if (entry.getKey() == i) {
                        iscell = true;
                        cellList.add(entry.getValue());
                        // The break comes straight after the removal, so the entry-set iterator is
                        // never advanced after the change and no ConcurrentModificationException
                        // is thrown.
                        map.remove(entry.getKey());
                        break;
                    }
                }
                if(!iscell){
                    cellList.add("");
                }
            }
        }
        return cellList;
    }

    /**
     * 读取Excel方法
     * @param inputStream
     * @return
     * @throws Exception
     */
    public static List<Map<Integer, String>> readExcel(InputStream inputStream) throws Exception{
        // Collects every row the reader reports, in order, as a map from column index to text. The
        // stream is closed even when reading fails, so callers cannot read it again.
        final List<Map<Integer, String>> sheet = new LinkedList<>();
        try
        {
            new ExcelReader().read(inputStream, new SheetHandler()
            {
                public void handleRow(SheetHandler.ParsedRow row)
                {
                    sheet.add(row.getData());
                }
            });
        }
        finally
        {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return sheet;
    }

    /**
     * 根据日期获取周几
     * @param dt
     * @return
     */
    public static String getWeekOfDate(Date dt){
        //CHECKSTYLE:OFF
        String[] weekDays = {CalendarWeekEnum.ISSUNRESTIMPORT.getValue(), CalendarWeekEnum.ISMONRESTIMPORT.getValue(),CalendarWeekEnum.ISTUERESTIMPORT.getValue(), CalendarWeekEnum.ISWEDRESTIMPORT.getValue(),CalendarWeekEnum.ISTHURESTIMPORT.getValue(),CalendarWeekEnum.ISFRIRESTIMPORT.getValue(),CalendarWeekEnum.ISSATRESTIMPORT.getValue()};
        //CHECKSTYLE:ON
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one indexes weekDays: a
        // Wednesday gives 4-1=3 and the Wednesday key. These keys are the values overWriteData
        // stores in freeDateSet.
        int w=cal.get(Calendar.DAY_OF_WEEK)-1;
        if (w<=0) {
            w = 0;
        }
        return weekDays[w];
    }

    /**
     * 计算开始时间和结束时间中间的所有日期
     * @param begin
     * @param end
     * @return
     * @throws ParseException
     */
    public List<String> getBetweenDate(String begin, String end)
            throws ParseException
    {
        // Returns every day from begin to end, both included, as zero-padded yyyy-MM-dd strings;
        // the first and last days of a 31-day month give 31 entries. The loop stops only when a
        // formatted day equals end exactly, so end must be zero-padded and not before begin.
        // overWriteList checks this before storing the dates.
        List<String> betweenList = new ArrayList<>(16);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar startDay = Calendar.getInstance();
        //先回退一天，循环首次加一天后即为开始日期
        startDay.setTime(sdf.parse(begin));
        startDay.add(Calendar.DATE, -1);
        // Parsing end only confirms that it is a date; a ParseException propagates to the caller.
        sdf.parse(end);
        String newend;
        do
        {
            startDay.add(Calendar.DATE, 1);
            Date newDate = startDay.getTime();
            newend = sdf.format(newDate);
            betweenList.add(newend);
        } while (!end.equals(newend));
        return betweenList;
    }

    public static void safeClose(InputStream in)
    {
        // Does nothing for null, and an IOException is logged rather than thrown, so the finally
        // block in resolveExcel cannot replace the outcome already reached for the file.
        if (in != null)
            try {
                in.close();
            }
            catch (IOException e) {
                log.error(e);
            }
    }
}
