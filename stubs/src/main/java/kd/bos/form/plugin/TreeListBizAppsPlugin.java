// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A tree list over clouds and apps: gives the ids of the entities (bos_entityobject) of a cloud or an app. */
public class TreeListBizAppsPlugin extends StandardTreeListPlugin {
    protected boolean isTopNode(String nodeId) {
        return getTreeModel() != null && nodeId != null && nodeId.equals(getTreeModel().getRoot().getId());
    }

    protected List<Object> getBillIdInCloud(String cloudId) {
        List<Object> apps = new ArrayList<>();
        for (DynamicObject app : BusinessDataServiceHelper.load("bos_devportal_bizapp", "id",
                new QFilter[] {new QFilter("bizcloud", "=", cloudId)})) {
            apps.add(app.getPkValue());
        }
        return apps.isEmpty() ? apps : billIds(new QFilter("bizappid", "in", apps));
    }

    protected List<Object> getBillIdInApp(String appId) { return billIds(new QFilter("bizappid", "=", appId)); }

    private static List<Object> billIds(QFilter filter) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : BusinessDataServiceHelper.load("bos_entityobject", "id", new QFilter[] {filter})) {
            ids.add(o.getPkValue());
        }
        return ids;
    }
}
