// Part of the stand-in for the host platform (not the real host).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.MetadataLoader;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A page of the stand-in. open(FormShowParameter) reads the form's metadata file (metadata/&lt;formId&gt;.json, section
 * "form": "entity" (shown entity when not the form's own), "plugins", "controls" [{key, type, parent, operationKey, entryKey, ...}], "operations" [{key, type,
 * entryKey}]), builds the model over the entity type of the same number, the controls and the plug-ins, registers
 * the view under its page id in SessionManager and fires the opening events. The user's acts are the public methods
 * click, itemClick, upload, tickProgress, answerConfirm, selectRows, checkTreeNode, searchEnter, invokeOperation
 * and close. What the page would show is recorded: getShownForms, getDownloads, getMessages, getVisible, getEnable,
 * getLabelText, getControlMetadata, getReturnData, isClosed.
 */
public class FormView implements IFormView {
    /** A message the page showed: kind is tip, error, success or confirm. */
    public static class Message {
        public final String kind;
        public final String text;
        public final String detail;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener callBack;

        Message(String kind, String text, String detail, MessageBoxOptions options, ConfirmCallBackListener callBack) {
            this.kind = kind;
            this.text = text;
            this.detail = detail;
            this.options = options;
            this.callBack = callBack;
        }

        @Override
        public String toString() { return kind + ": " + text + (detail == null ? "" : " (" + detail + ")"); }
    }

    protected final FormShowParameter parameter;
    protected final String pageId;
    protected final JSONObject formMeta;
    private final String entityKind;
    protected FormDataModel model;
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormRoot root = new FormRoot();
    private final IPageCache pageCache;
    private final List<FormShowParameter> shownForms = Collections.synchronizedList(new ArrayList<>());
    private final List<String> downloads = Collections.synchronizedList(new ArrayList<>());
    private final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Boolean> visible = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Boolean> enable = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Map<String, Object>> controlMetadata = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Map<String, Object>> customControlMetas = new ArrayList<>();
    private Object returnData;
    private volatile boolean closed;

    protected FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.pageId = parameter.getPageId();
        if (parameter.getRootPageId() == null) {
            IFormView parent = SessionManager.getCurrent().getView(parameter.getParentPageId());
            parameter.setRootPageId(parent == null ? pageId : parent.getFormShowParameter().getRootPageId());
        }
        JSONObject meta = readMetadata(parameter.getFormId());
        if (meta == null) {
            throw new IllegalArgumentException("No metadata file metadata/" + parameter.getFormId() + ".json");
        }
        JSONObject form = meta.getJSONObject("form");
        this.formMeta = form == null ? new JSONObject() : form;
        this.entityKind = meta.getString("entityType");
        if (parameter.getAppId() == null) {
            parameter.setAppId(meta.getString("appId"));
        }
        this.pageCache = new PageCache(pageId);
    }

    /** Opens a form: builds its view from the metadata file, registers it and fires the opening events. */
    public static FormView open(FormShowParameter parameter) {
        FormView view = "list".equals(readKind(parameter.getFormId())) ? new kd.bos.mvc.list.ListView(parameter)
                : new FormView(parameter);
        view.openPage();
        return view;
    }

    /** A view of the form with its model, controls and plug-ins, built as open does (for work without a user's page). */
    public static FormView create(FormShowParameter parameter) { return open(parameter); }

    public static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p);
    }

    private static String readKind(String formId) {
        JSONObject meta = readMetadata(formId);
        JSONObject form = meta == null ? null : meta.getJSONObject("form");
        return form == null ? null : form.getString("kind");
    }

    /** The whole metadata file of a number (see kd.bos.entity.MetadataLoader), null when there is none. */
    public static JSONObject readMetadata(String number) { return MetadataLoader.readFile(number); }

    protected void openPage() {
        SessionManager.getCurrent().put(pageId, this);
        buildControls();
        createPlugins();
        fire(AbstractFormPlugin::initialize);
        // a form may show the entity of another number ("entity" of its "form" section; a list lists it instead)
        String entity = this instanceof kd.bos.mvc.list.ListView ? null : formMeta.getString("entity");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity != null ? entity : parameter.getFormId());
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(type);
        fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            type = typeArgs.getNewEntityType();
        }
        model = createModel(type);
        model.setChangeListener(args -> fire(p -> p.propertyChanged(args)));
        for (Control c : controls.values()) {
            if (c instanceof FieldEdit && ((FieldEdit) c).getEntryKey() == null) {
                ((FieldEdit) c).setEntryKey(model.getEntryKeyOf(c.getKey()));
            }
        }
        boolean loaded = false;
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            DynamicObject data = BusinessDataServiceHelper.loadSingle(((BillShowParameter) parameter).getPkId(), type.getName());
            if (data != null) {
                model.setDataEntity(data);
                loaded = true;
            }
        }
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            if (pre.getCancelMessage() != null) {
                showErrorNotification(pre.getCancelMessage());
            }
            closed = true;
            SessionManager.getCurrent().remove(pageId);
            return;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        fire(p -> p.loadCustomControlMetas(metas));
        customControlMetas.addAll(metas.getItems());
        if (!loaded) {
            fire(p -> p.afterCreateNewData(e));
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    protected FormDataModel createModel(MainEntityType type) {
        return "bill".equals(entityKind) || "base".equals(entityKind) ? new BillModel(type) : new FormDataModel(type);
    }

    private void buildControls() {
        JSONArray list = formMeta.getJSONArray("controls");
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            JSONObject m = list.getJSONObject(i);
            Control c = newControl(m.getString("type"));
            c.setKey(m.getString("key"));
            c.getMeta().putAll(m);
            if (c instanceof FieldEdit && m.getString("entryKey") != null) {
                ((FieldEdit) c).setEntryKey(m.getString("entryKey"));
            }
            register(c);
        }
        for (Control c : controls.values()) {
            Control parent = controls.get((String) c.getMeta().get("parent"));
            if (parent instanceof Container) {
                ((Container) parent).getItems().add(c);
            } else {
                root.getItems().add(c);
            }
        }
    }

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.",
        "kd.bos.list.", "kd.bos.ext.hr.metadata.edit."};

    private static Control newControl(String type) {
        if (type == null) {
            return new Control();
        }
        for (String pkg : type.contains(".") ? new String[] {""} : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException ignored) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create control " + type, e);
            }
        }
        throw new IllegalArgumentException("Unknown control type " + type);
    }

    private void register(Control c) {
        c.setView(this);
        controls.put(c.getKey(), c);
        Boolean v = visible.get(c.getKey());
        if (v != null) {
            c.setInvisible(!v);
        }
    }

    private void createPlugins() {
        JSONArray names = formMeta.getJSONArray("plugins");
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.size(); i++) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(names.getString(i)).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + names.getString(i), e);
            }
        }
    }

    /** Calls an event on every plug-in, in the order of the metadata's list. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    @Override
    public String getPageId() { return pageId; }

    @Override
    public String getEntityId() { return parameter.getFormId(); }

    public String getFormId() { return parameter.getFormId(); }

    @Override
    public FormShowParameter getFormShowParameter() { return parameter; }

    @Override
    public IDataModel getModel() { return model; }

    @Override
    public IPageCache getPageCache() { return pageCache; }

    @Override
    public IFormView getParentView() { return SessionManager.getCurrent().getView(parameter.getParentPageId()); }

    @Override
    public IFormView getView(String pageId) { return SessionManager.getCurrent().getView(pageId); }

    @Override
    public IFormView getViewNoPlugin(String pageId) { return SessionManager.getCurrent().getViewNoPlugin(pageId); }

    /**
     * The control of the key: a declared one, else the grid of an entry or the edit of a field of the model (offered
     * first to the plug-ins' onGetControl), else what a plug-in's onGetControl supplies; null when none.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c != null || key == null) {
            return (T) c;
        }
        OnGetControlArgs args = new OnGetControlArgs(this, key);
        args.setControl(defaultControl(key));
        fire(p -> p.onGetControl(args));
        c = args.getControl();
        if (c != null) {
            if (c.getKey() == null) {
                c.setKey(key);
            }
            register(c);
        }
        return (T) c;
    }

    private Control defaultControl(String key) {
        if (model == null) {
            return null;
        }
        if (model.isEntry(key)) {
            EntryGrid g = new EntryGrid();
            g.setKey(key);
            return g;
        }
        IDataEntityProperty p = model.getProperty(key);
        if (p == null) {
            return null;
        }
        FieldEdit edit = newEdit(p);
        edit.setKey(key);
        edit.setEntryKey(model.getEntryKeyOf(key));
        edit.setProperty(p);
        return edit;
    }

    private static final Map<String, String> EDITS = Map.ofEntries(Map.entry("QueryProp", "kd.bos.ext.hr.metadata.edit.QueryEdit"),
        Map.entry("BasedataProp", "BasedataEdit"), Map.entry("MulComboProp", "MulComboEdit"), Map.entry("ComboProp", "ComboEdit"),
        Map.entry("DateProp", "DateEdit"), Map.entry("DateTimeProp", "DateTimeEdit"), Map.entry("TimeProp", "TimeEdit"),
        Map.entry("IntegerProp", "IntegerEdit"), Map.entry("DecimalProp", "DecimalEdit"), Map.entry("TextProp", "TextEdit"));

    private static FieldEdit newEdit(IDataEntityProperty p) {
        for (Class<?> k = p.getClass(); k != null; k = k.getSuperclass()) {
            String edit = EDITS.get(k.getSimpleName());
            if (edit != null) {
                try {
                    return (FieldEdit) newControl(edit);
                } catch (IllegalArgumentException ignored) {
                    // the edit class is not there: fall back to the next property class
                }
            }
        }
        return new FieldEdit();
    }

    /** The root holds the declared top-level controls and the edits of all fields of the model. */
    @Override
    public Control getRootControl() {
        for (String name : model.getDataEntityType().getAllFields().keySet()) {
            Control c = getControl(name);
            if (c != null && !root.getItems().contains(c)) {
                root.getItems().add(c);
            }
        }
        return root;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IDataModel.class) {
            return (T) model;
        }
        if (type == IFormController.class) {
            return (T) (IFormController) () -> fire(p -> p.registerListener(new EventObject(this)));
        }
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
            };
        }
        return null;
    }

    /** Opens the form as a child of this page (its custom params pass as JSON, as to a real page) and records it. */
    @Override
    public void showForm(FormShowParameter p) {
        if (p.getParentPageId() == null) {
            p.setParentPageId(pageId);
        }
        if (p.getRootPageId() == null) {
            p.setRootPageId(parameter.getRootPageId());
        }
        try {
            p.setCustomParams(JSON.parseObject(JSON.toJSONString(p.getCustomParams())));
        } catch (RuntimeException ignored) {
            // values that JSON cannot carry are handed over as they are
        }
        shownForms.add(p);
        if (readMetadata(p.getFormId()) != null) {
            open(p);
        }
    }

    /**
     * Only recorded in messages in this stub, unlike the platform, where the notification is shown
     * to the user on the page. showErrorNotification and showSuccessNotification below behave the
     * same way.
     */
    @Override
    public void showTipNotification(String message) { messages.add(new Message("tip", message, null, null, null)); }

    @Override
    public void showErrorNotification(String message) { messages.add(new Message("error", message, null, null, null)); }

    @Override
    public void showSuccessNotification(String message) { messages.add(new Message("success", message, null, null, null)); }

    /**
     * The box is only recorded here. In this stub its call-back runs only when answerConfirm is
     * called, unlike the platform, where the user's answer on the page triggers it.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        messages.add(new Message("confirm", message, null, options, callBack));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes types,
        ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
        messages.add(new Message("confirm", message, buttonNames == null ? null : buttonNames.toString(), options, callBack));
    }

    @Override
    public void showMessage(String message) { messages.add(new Message("message", message, null, null, null)); }

    /**
     * The url is only recorded in downloads, unlike the platform, where the client page is made to
     * fetch it.
     */
    @Override
    public void download(String url) { downloads.add(url); }

    /**
     * Empty in this stub, as are the keyed overloads below, unlike the platform, where updateView
     * pushes the model's current values to the client page.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setVisible(Boolean v, String... keys) {
        for (String k : keys) {
            visible.put(k, v);
            Control c = controls.get(k);
            if (c != null) {
                c.setInvisible(!Boolean.TRUE.equals(v));
            }
        }
    }

    /**
     * Only recorded in enable, with no built control touched, unlike setVisible above. The
     * platform's setEnable locks or unlocks the control on the page.
     */
    @Override
    public void setEnable(Boolean v, String... keys) {
        for (String k : keys) {
            enable.put(k, v);
        }
    }

    @Override
    public void setEnable(Boolean v, int row, String... keys) {
        for (String k : keys) {
            enable.put(k + "#" + row, v);
        }
    }

    @Override
    public void returnDataToParent(Object data) { returnData = data; }

    /** Closes the page: beforeClosed (may cancel), then the opener's plug-in named by the close call-back gets closedCallBack. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent bc = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(bc));
        if (bc.isCancel()) {
            return;
        }
        closed = true;
        SessionManager.getCurrent().remove(pageId);
        CloseCallBack cb = parameter.getCloseCallBack();
        IFormView parent = getParentView();
        if (cb != null && parent instanceof FormView) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
            ((FormView) parent).fire(p -> {
                if (cb.getPlugin() != null ? cb.getPlugin() == p : p.getClass().getName().equals(cb.getClassName())) {
                    p.closedCallBack(evt);
                }
            });
        }
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control c : list) {
            register(c);
            if (c instanceof Container) {
                createControlIndex(((Container) c).getItems());
            }
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(meta);
        Control c = controls.get(key);
        if (c != null) {
            c.getMeta().putAll(meta);
        }
    }

    /**
     * Runs an operation: beforeDoOperation (may cancel), the operation's own work by its type in the "operations"
     * list (newentry, deleteentry, moveentryup, moveentrydown on its entryKey; save stores the data entity; close; other types do nothing here),
     * then afterDoOperation with the result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        JSONObject op = operationMeta(operateKey);
        String type = op.getString("type") != null ? op.getString("type") : operateKey;
        AbstractOperate operate = "delete".equals(type) ? new Delete() : new FormOperate();
        operate.setOperateKey(operateKey);
        operate.setEntityId(getEntityId());
        operate.setView(this);
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getSelectedRowsForOperation());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        executeOperation(type, op, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    protected ListSelectedRowCollection getSelectedRowsForOperation() { return new ListSelectedRowCollection(); }

    private JSONObject operationMeta(String key) {
        JSONArray ops = formMeta.getJSONArray("operations");
        for (int i = 0; ops != null && i < ops.size(); i++) {
            if (key.equals(ops.getJSONObject(i).getString("key"))) {
                return ops.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    protected void executeOperation(String type, JSONObject op, OperationResult result) {
        String entryKey = op.getString("entryKey");
        EntryGrid grid = entryKey == null ? null : getControl(entryKey);
        int[] sel = grid == null ? new int[0] : grid.getSelectRows();
        switch (type) {
            case "newentry":
                int row = model.createNewEntryRow(entryKey);
                grid.selectRows(new int[] {row}, row);
                break;
            case "deleteentry":
                java.util.Arrays.sort(sel);
                for (int i = sel.length - 1; i >= 0; i--) {
                    model.deleteEntryRow(entryKey, sel[i]);
                }
                grid.clearEntryState();
                break;
            case "moveentryup":
            case "moveentrydown":
                if (sel.length == 1) {
                    int to = sel[0] + ("moveentryup".equals(type) ? -1 : 1);
                    java.util.List<DynamicObject> rows = model.getEntryEntity(entryKey);
                    if (to >= 0 && to < rows.size()) {
                        DynamicObject moved = rows.remove(sel[0]);
                        rows.add(to, moved);
                        model.updateEntryCache(model.getEntryEntity(entryKey));
                        grid.selectRows(new int[] {to}, to);
                    }
                }
                break;
            case "save":
                kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity()});
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
    }

    // ---- the user's acts ----

    /** A user clicks a control: its click listeners get click; a control with an "operationKey" then runs it. */
    public void click(String key) {
        Control c = requireControl(key);
        c.click();
        Object op = c.getMeta().get("operationKey");
        if (op != null) {
            invokeOperation(op.toString());
        }
    }

    /** A user clicks a toolbar item: beforeItemClick (may cancel), itemClick, then the item's "operationKey" if declared. */
    public void itemClick(String itemKey) {
        Control c = controls.get(itemKey);
        Object op = c == null ? null : c.getMeta().get("operationKey");
        String opKey = op == null ? null : op.toString();
        BeforeItemClickEvent before = new BeforeItemClickEvent(c == null ? this : c, itemKey, opKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(c == null ? this : c, itemKey, opKey);
        fire(p -> p.itemClick(evt));
        if (opKey != null) {
            invokeOperation(opKey);
        }
    }

    /** A user uploads files (url Strings, or Maps with "url", "name", "size") to an attachment panel or a button. */
    public void upload(String key, Object... urls) {
        Control c = requireControl(key);
        if (c instanceof AttachmentPanel) {
            ((AttachmentPanel) c).upload(urls);
        } else if (c instanceof Button) {
            ((Button) c).upload(urls);
        } else {
            throw new IllegalArgumentException(key + " takes no upload");
        }
    }

    /** The page polls a progress bar once; returns the progress the listeners set. */
    public Integer tickProgress(String key) { return ((ProgressBar) requireControl(key)).tick(); }

    /** A user answers the last confirm box that has a call-back: its plug-in gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        Message m = null;
        synchronized (messages) {
            for (int i = messages.size() - 1; i >= 0 && m == null; i--) {
                if (messages.get(i).callBack != null) {
                    m = messages.get(i);
                }
            }
        }
        if (m == null) {
            throw new IllegalStateException("No box waits for an answer");
        }
        ConfirmCallBackListener cb = m.callBack;
        messages.remove(m);
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, cb.getCallBackId(), result);
        fire(p -> {
            if (cb.getPlugin() == null || cb.getPlugin() == p) {
                p.confirmCallBack(evt);
            }
        });
    }

    /** A user selects rows of an entry grid (the first becomes the current row). */
    public void selectRows(String gridKey, int... rows) { ((EntryGrid) requireControl(gridKey)).selectRows(rows); }

    /** A user ticks or unticks a tree node. */
    public void checkTreeNode(String treeKey, String nodeId, boolean checked) {
        ((TreeView) requireControl(treeKey)).check(nodeId, checked);
    }

    /** A user presses enter in a search box: every plug-in that listens for searches gets the text. */
    public void searchEnter(String searchKey, String text) {
        Control c = controls.get(searchKey);
        SearchEnterEvent evt = new SearchEnterEvent(c == null ? this : c, text);
        fire(p -> {
            if (p instanceof SearchEnterListener) {
                ((SearchEnterListener) p).search(evt);
            }
        });
    }

    private Control requireControl(String key) {
        Control c = getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("Form " + getFormId() + " has no control " + key);
        }
        return c;
    }

    // ---- what the page shows ----

    public List<FormShowParameter> getShownForms() { return shownForms; }

    /** The view of the last form this page opened, null when none is open. */
    public FormView getLastShownView() {
        synchronized (shownForms) {
            return shownForms.isEmpty() ? null : (FormView) getView(shownForms.get(shownForms.size() - 1).getPageId());
        }
    }

    public List<String> getDownloads() { return downloads; }

    public List<Message> getMessages() { return messages; }

    /** Visibility set per control key (absent: as declared). */
    public Map<String, Boolean> getVisible() { return visible; }

    /** Enabled state set per control key, or per "key#row" for an entry cell. */
    public Map<String, Boolean> getEnable() { return enable; }

    public String getLabelText(String key) {
        Control c = controls.get(key);
        return c instanceof kd.bos.form.control.Label ? ((kd.bos.form.control.Label) c).getText() : null;
    }

    public Object getReturnData() { return returnData; }

    public boolean isClosed() { return closed; }
}
