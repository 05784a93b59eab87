/*
 * Builds the plugin instances for an entry import. It first takes the default class paths
 * registered for the entity, then the comma-separated paths passed in. Each distinct path is
 * instantiated once, and failed or non-plugin classes are dropped. When at least one plugin loads,
 * the afterLoadUserPlugin event fires on a copy of the list before the original list is returned.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hrmp.hies.entry.business.DefaultEntryImportPluginService;

/**
 *
 * @Description  分录引入插件的工具类，通过分录的实体和页面的扩展插件记录点，获取最终的分录插件
 *
 */
public class UserEntryImportPluginUtil {
    private final static Log logger = LogFactory.getLog(UserEntryImportPluginUtil.class);

    /**
     * 用于获取到拓展开发的分录引入插件的实例
     * @param opPlugins 注册时的插件路径列表、逗号分隔
     * @param entityId 数据实体，用于拿分录引入插件
     * @return
     */
    public static List<HREntryImportPlugin> getHREntryImportPlugin(String opPlugins,String extParams,
                                                                   ConcurrentHashMap<String, Object> customParams,
                                                                   String entityId, String entryKey, IFormView formView,
                                                                   IDataModel dataModel,String tplType){
        // 获取到实体的插件列表
        List<String> defaultPlugins = DefaultEntryImportPluginService.getDefaultPlugins(entityId);
        logger.info("getHREntryImportPlugin_entityId:{} defaultPlugins:{} opPlugins:{}",entityId,defaultPlugins,opPlugins);
        // Order matters: default plugins come first and registered ones after, and the later
        // dispatch calls plugins in this order.
        List<HREntryImportPlugin> userPluginInstances = initEntryPlugin(defaultPlugins,opPlugins,HREntryImportPlugin.class);
        if(CollectionUtils.isNotEmpty(userPluginInstances)){
            // 复制一份，后续操作不影响原列表
            List<HREntryImportPlugin> copyUserPluginInstances = userPluginInstances.stream().collect(Collectors.toList());
            // 分录插件加载好后，触发一次加载后事件
            AfterLoadUserPluginEventArgs args = new AfterLoadUserPluginEventArgs(extParams,customParams,entityId,entryKey,formView,dataModel,tplType);
            // The args get the original list while the event loops over the copy. This keeps the
            // dispatch loop independent of any change made to the list through the args.
            args.setUserPlugin(userPluginInstances);
            HREntryImpPluginEngine.fireImptPluginEvent(copyUserPluginInstances,"afterLoadUserPlugin",args);
        }
        // Never null, because initEntryPlugin always returns a new LinkedList; it may be empty.
        return userPluginInstances;
    }

    /**
     * 通过注册插件 + 默认分录插件的配置初始化对应插件列表
     * @param defaultPlugins 默认的插件列表
     * @param opPlugins 统一注册的扩展插件列表（可为空）
     * @param cls 对应插件的类型
     * @param <T>
     * @return
     */
    private static <T> List<T> initEntryPlugin(List<String> defaultPlugins, String opPlugins,Class<T> cls){
        List<T> userPluginInstances = new LinkedList<>();
        // Records every path attempted in this call, including ones that failed to load. It is the
        // duplicate check used by setEntryPluginInstance.
        List<String> userPluginClassList = new LinkedList<>();
        if(CollectionUtils.isNotEmpty(defaultPlugins)){
            defaultPlugins.forEach(classPath -> setEntryPluginInstance(userPluginInstances,userPluginClassList,classPath,cls));
        }
        if(StringUtils.isNotEmpty(opPlugins)){
            // The split does not trim, so " a.B" and "a.B" count as different paths. For example,
            // "a.B,c.D,a.B" yields a.B then c.D. A path that also appears in the defaults is
            // skipped later by the duplicate check. Empty pieces such as the one in "a,,b" are
            // ignored by the isEmpty guard.
            Arrays.stream(opPlugins.split(",")).distinct().forEach(classPath ->
                    setEntryPluginInstance(userPluginInstances,userPluginClassList,classPath,cls));
        }
        return userPluginInstances;
    }

    /**
     * 尝试实例化插件列表
     * @param userPluginInstances
     * @param userPluginClassList
     * @param classPath
     * @param cls
     * @param <T>
     */
    private static <T> void setEntryPluginInstance(List<T> userPluginInstances, List<String> userPluginClassList, String classPath,Class<T> cls){
        if(StringUtils.isEmpty(classPath)) return;
        // 避免重复
        if(userPluginClassList.contains(classPath)){return;}
        // The path is recorded before instantiation, so a class that fails to load is not tried
        // again in the same call.
        userPluginClassList.add(classPath);
        try{
            Object instance = TypesContainer.createInstance(classPath);
            // The class check compares simple names ignoring case. The instance must also
            // implement HREntryImportPlugin, otherwise it is dropped with no log entry.
            if(cls.getSimpleName().equalsIgnoreCase(HREntryImportPlugin.class.getSimpleName())){
                if(instance instanceof  HREntryImportPlugin){
                    userPluginInstances.add((T)instance);
                }
            }
        }catch (Throwable ex){
            // Catching Throwable covers both load errors and constructor exceptions. The failure
            // is logged with the path, and loading continues with the next path.
            logger.error("setPluginInstances {} createInstance error.",classPath,ex);
        }
    }
}
