/*
 * Fills the labels of an export progress form in three stages. initText shows the file name, a
 * starting title, a tip and the history link, and hides the success mark and the close control.
 * progressText updates the title's count, the estimated time and the percentage. completeText
 * shows the total and the elapsed time, re-enables and recolors the file name, and swaps the tips,
 * progress, cancel and to-background controls for the success mark and close. Each stage builds a
 * TextInfo and passes it to setControlText, which writes only non-blank texts, so a label left
 * blank keeps what an earlier stage wrote.
 */
package kd.hr.expt.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.lang.Lang;
import kd.hr.expt.common.enu.HiesExportRes;

/**
 * @description 导出进度信息封装
 */
public class ExportProgressHelper {
    /**
     * Keys of the progress form's controls that the methods below write, show, hide or enable.
     */
    public static final String BTN_TOBACKGROUD = "tobackgroud";
    public static final String CTRL_SHOWHISTORY = "showhistory";
    public static final String CTRL_MAIN_TITLE = "maintitle";
    public static final String CTRL_FILENAME = "exportfilename";
    public static final String CTRL_REMAINING_TIME = "remainingtime";
    public static final String CTRL_TIPS = "tips";
    public static final String CTRL_PROGRESS = "progress";
    public static final String VECTOR_SUCCESS = "sucvector";
    /**
     * Language captured once when the class loads; TextInfo compares against it to notice a
     * language switch.
     */
    static Lang startLanguage = Lang.get();

    private static TextInfo init(String fileName) {
        return new TextInfo().init(fileName);
    }

    public static void initText(IFormView view, String fileName) {
        setControlText(view, init(fileName));
        view.setVisible(Boolean.FALSE, VECTOR_SUCCESS, "close");
    }

    private static TextInfo progress(String curExecuteNum, String totalNum, String remainingTime, int progress) {
        return new TextInfo().progress(curExecuteNum, totalNum, remainingTime, progress);
    }

    public static void progressText(IFormView view, String curExecuteNum, String totalNum, String remainingTime,
                                    int progress) {
        setControlText(view, progress(curExecuteNum, totalNum, remainingTime, progress));
    }

    private static TextInfo complete(String totalNum, String totalCostTime) {
        return new TextInfo().complete(totalNum, totalCostTime);
    }

    public static void completeText(IFormView view, String totalNum, String totalCostTime) {
        setControlText(view, complete(totalNum, totalCostTime));
        // The file name label was disabled when initText wrote the name; the complete TextInfo
        // carries no name, so it is enabled here again.
        view.setEnable(Boolean.TRUE, CTRL_FILENAME);
        //更新文件名字体颜色
        Map<String, Object> map = new HashMap<>();
        map.put("fc", "#5582F3");
        view.updateControlMetadata(CTRL_FILENAME, map);
        view.setVisible(Boolean.FALSE, CTRL_TIPS, CTRL_PROGRESS, "btncancel", BTN_TOBACKGROUD);
        view.setVisible(Boolean.TRUE, VECTOR_SUCCESS, "close");
    }

    public static void setControlText(IFormView view, TextInfo textInfo) {
        Label label = view.getControl(CTRL_MAIN_TITLE);
        // A blank text leaves the label unchanged, so later stages with empty fields do not clear
        // earlier text.
        setControlText(label, textInfo.getMainTitle());
        label = view.getControl(CTRL_FILENAME);
        String fileName = textInfo.getFileName();
        if (StringUtils.isNotBlank(fileName)) {
            setControlText(label, textInfo.getFileName());
            // The file name label is disabled each time a name is written to it.
            view.setEnable(Boolean.FALSE, CTRL_FILENAME);
        }
        label = view.getControl(CTRL_REMAINING_TIME);
        setControlText(label, textInfo.getRemainingTime());
        label = view.getControl(CTRL_PROGRESS);
        setControlText(label, textInfo.getProgress());
        label = view.getControl(CTRL_TIPS);
        setControlText(label, textInfo.getTips());
        label = view.getControl(CTRL_SHOWHISTORY);
        setControlText(label, textInfo.getHistory());
    }



    private static void setControlText(Label label, String msg) {
        if (StringUtils.isNotBlank(msg)) {
            label.setText(msg);
        }
    }

    /**
     * Holder for the six label texts; an empty string means the matching label is left as it is.
     */
    public static class TextInfo {
        String mainTitle = "";
        String fileName = "";
        String remainingTime = "";
        String tips = "";
        String progress = "";
        String history = "";

        //判断标题是否为空或语言是否已切换
        private boolean isNotStartLanguage() {
            // True when the title is blank or the current language differs from the one captured
            // at class load.
            return StringUtils.isBlank(this.mainTitle) || !Lang.get().equals(startLanguage);
        }

        private TextInfo init(String fileName) {
            // The pattern is the localized resource for ExportProgressHelper_1, with "%s" as its
            // default, which simply yields the name.
            this.fileName = String.format(ResManager.loadKDString("%s", HiesExportRes.ExportProgressHelper_1.resId(),
                    "hrmp-hies-export"), fileName);
            initMainTitle();
            initTips();
            initHistory();
            // After a language switch, a fresh copy holding only these four texts is returned; in
            // both cases remainingTime and progress stay empty because init never sets them.
            if (this.isNotStartLanguage()) {
                TextInfo initTextInfo = new TextInfo();
                initTextInfo.setFileName(this.fileName);
                initTextInfo.setMainTitle(this.mainTitle);
                initTextInfo.setTips(this.tips);
                initTextInfo.setHistory(this.history);
                return initTextInfo;
            }
            return this;
        }

        private TextInfo progress(String curExecuteNum, String totalNum, String remainingTime, int progress) {
            // Each part is set only when its input is present: the title needs both counts, e.g.
            // 30 and 120 give "(30/120)"; a progress of 0 or less leaves the percentage empty, so
            // the label keeps its previous text.
            if (StringUtils.isNotBlank(curExecuteNum) && StringUtils.isNotBlank(totalNum)) {
                this.mainTitle = String.format(ResManager.loadKDString("正在引出数据… (%1$s/%2$s)",
                        HiesExportRes.ExportProgressHelper_2.resId(), "hrmp-hies-export"), curExecuteNum, totalNum);
            }
            if (StringUtils.isNotBlank(remainingTime)) {
                this.remainingTime = String.format(ResManager.loadKDString("预计时长： %s",
                        HiesExportRes.ExportProgressHelper_3.resId(), "hrmp-hies-export"), remainingTime);
            }
            if (progress > 0) {
                this.progress = progress + "%";
            }
            return this;
        }

        private TextInfo complete(String totalNum, String totalCostTime) {
            this.mainTitle = String.format(ResManager.loadKDString("引出成功，总计%1$s条数据",
                    HiesExportRes.ExportProgressHelper_4.resId(), "hrmp-hies-export"), totalNum);
            this.remainingTime = String.format(ResManager.loadKDString("共耗时 %s",
                    HiesExportRes.ExportProgressHelper_5.resId(), "hrmp-hies-export"), totalCostTime);
            // Clearing tips and progress has no visible effect through setControlText, which skips
            // blank texts; completeText hides those labels instead.
            this.tips = "";
            this.progress = "";
            return this;
        }

        public String getMainTitle() {
            return mainTitle;
        }

        private void initMainTitle() {
            this.mainTitle = String.format(ResManager.loadKDString("正在引出数据…",
                    HiesExportRes.ExportProgressHelper_6.resId(), "hrmp-hies-export"));
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getRemainingTime() {
            return remainingTime;
        }

        private void initRemainingTime() {
            this.remainingTime = ResManager.loadKDString("预计时长：正在计算",
                    HiesExportRes.ExportProgressHelper_7.resId(), "hrmp-hies-export");
        }

        public String getTips() {
            return tips;
        }

        public void initTips() {
            this.tips = ResManager.loadKDString("tips: 若引出时间过长，可转入后台，前往【监控中心】查看进度与下载文件。",
                    "ExportProgressHelper_8", "hrmp-hies-export");
        }

        public String getProgress() {
            return progress;
        }

        public void initProgress() {
            this.progress = "0%";
        }

        public void setMainTitle(String mainTitle) {
            this.mainTitle = mainTitle;
        }

        public void setTips(String tips) {
            this.tips = tips;
        }

        public String getHistory() {
            return history;
        }

        public void setHistory(String history) {
            this.history = history;
        }

        private void initHistory() {
            this.history = ResManager.loadKDString("历史引出记录",
                    HiesExportRes.ExportProgressHelper_9.resId(), "hrmp-hies-export");
        }
    }


}
