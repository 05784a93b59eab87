// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper.basedata;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MetadataLoader;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** Whether the base data is under org control: "baseDataCtrl": true in its metadata file. */
    public static boolean checkBaseDataCtrl(String entity) {
        JSONObject f = MetadataLoader.readFile(entity);
        return f != null && f.getBooleanValue("baseDataCtrl");
    }
}
