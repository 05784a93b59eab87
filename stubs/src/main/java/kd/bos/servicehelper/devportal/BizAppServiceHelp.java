// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper.devportal;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

/** Clouds (bos_devportal_bizcloud) and apps (bos_devportal_bizapp) from the data store. */
public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static DynamicObjectCollection getAllBizApps() {
        return QueryEngine.query("bos_devportal_bizapp", "id,number,name,type,masterid,bizcloud", null, null, -1);
    }

    /**
     * A root node whose children are the given clouds (data "cloud"), each with the
     * given apps of that cloud as children (data "app"). A null array means no restriction.
     */
    public static Object getRuntimeSubsysTree(String[] cloudIds, String[] appIds, Object options, String level) {
        List<String> clouds = cloudIds == null ? null : Arrays.asList(cloudIds);
        List<String> apps = appIds == null ? null : Arrays.asList(appIds);
        TreeNode root = new TreeNode("", "root", "root", "root");
        for (DynamicObject c : QueryEngine.load("bos_devportal_bizcloud", null, null)) {
            String cid = c.getString("id");
            if (clouds != null && !clouds.contains(cid)) {
                continue;
            }
            TreeNode cn = new TreeNode(root.getId(), cid, c.getString("name"), "cloud");
            root.addChild(cn);
            if (!"app".equals(level) && level != null) {
                continue;
            }
            for (DynamicObject a : QueryEngine.load("bos_devportal_bizapp", new QFilter[] {new QFilter("bizcloud", "=", cid)}, null)) {
                if (apps == null || apps.contains(a.getString("id"))) {
                    cn.addChild(new TreeNode(cid, a.getString("id"), a.getString("name"), "app"));
                }
            }
        }
        return root;
    }
}
