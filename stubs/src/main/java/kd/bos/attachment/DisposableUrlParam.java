// Part of the stand-in for the host platform (not the real host).
package kd.bos.attachment;

public class DisposableUrlParam {
    private String entityNum;
    private String path;
    private String permItem;
    private Long pkId;

    public void setEntityNum(String entityNum) { this.entityNum = entityNum; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public void setPermItem(String permItem) { this.permItem = permItem; }
    public void setPkId(Long pkId) { this.pkId = pkId; }
}
