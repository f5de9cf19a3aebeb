/*
 * Checks a risk-analysis subject system before it is saved, and reports each problem as an error
 * message on the entity instead of throwing. getSelector loads the tree-entry fields that validate
 * reads. For each entity, validate first calls validateReference. If one of three analysis bills
 * refers to the record, only that error is reported and the other checks are skipped. Otherwise
 * each tree entry is checked: leaf nodes must have both a mapping and a cash-flow direction, and
 * non-leaf nodes must have neither. Leaf mappings are grouped through toBillType2EntryMap, and
 * records that GapAnalysisHelper does not judge as new are rejected.
 */
package kd.tmc.mrm.business.validate.subject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;

/**
 * @Description 保存校验器
 */
public class SubjectSystemSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the subject-system flags and tree-entry columns to the parent's field list, so
        // these values are loaded with the entity.
        List<String> selector = super.getSelector();
        selector.add("enable");
        // 科目体系单据体
        selector.add("subjecttreeentry");
        // 科目体系是否已经升级改造标识
        selector.add("isold");
        // 科目体系树形结构单据体科目
        selector.add("subjecttreeentry.subject");
        // 科目体系科目编码
        selector.add("subjecttreeentry.ordernum");
        // 科目体系科目顺序
        selector.add("subjecttreeentry.seq");
        // 科目体系映射标识
        selector.add("subjecttreeentry.mapping_tag");
        // 科目体系是否叶子节点
        selector.add("subjecttreeentry.isleaf");
        // 科目体系节点层级
        selector.add("subjecttreeentry.level");
        // 到期现金流方向
        selector.add("subjecttreeentry.direct");

        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Gathers every failure for an entity rather than stopping at the first one, so one save
        // can report missing mappings, missing directions, the non-leaf error and the legacy error
        // together.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 校验被引用
            if (!validateReference(extendedDataEntity)) {
                // The reference error has already been added, so the tree and legacy checks are
                // skipped for this entity.
                continue;
            }

            DynamicObjectCollection subjectEntryColl = dataEntity.getDynamicObjectCollection("subjecttreeentry");

            // <外币业务单据名称#到期现金流方向>、<科目树形结构单据体>
            Map<String, Set<DynamicObject>> billType2EntryMapForDup = new HashMap<>(10);

            // The grouping map is created again for each entity, so keys from different subject
            // systems never mix.
            if (!subjectEntryColl.isEmpty()) {
                // Collected over the whole loop, so a non-leaf node with values adds one error
                // message rather than one per node.
                boolean isTip = false;

                for (DynamicObject subjectEntryDO : subjectEntryColl) {

                    boolean isLeaf = subjectEntryDO.getBoolean("isleaf");
                    // 最子级节点
                    if (isLeaf) {
                        // 映射标志
                        String mappingTag = subjectEntryDO.getString("mapping_tag");
                        // The message names the entry by its ordernum. An empty mapping skips the
                        // grouping step but not the direction check below.
                        if (EmptyUtil.isEmpty(mappingTag)) {
                            this.addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("“%s”的映射未维护，请维护。", "SubjectSystemSaveValidator_1",
                                    "tmc-mrm-business",
                                    subjectEntryDO.getString("ordernum")));
                        } else {
                            // 解析映射中的单据类型
                            toBillType2EntryMap(billType2EntryMapForDup, subjectEntryDO, mappingTag);
                        }
                        // Checked separately from the mapping, so a leaf that has neither value
                        // gets two messages.
                        String direct = subjectEntryDO.getString("direct");

                        if (EmptyUtil.isEmpty(direct)) {
                            this.addErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("“%s”的到期现金流方向未维护，请维护。", "SubjectSystemSaveValidator_4",
                                            "tmc-mrm-business",
                                            subjectEntryDO.getString("ordernum")));
                        }

                    } else {
                        String mappingTag = subjectEntryDO.getString("mapping_tag");
                        String direct = subjectEntryDO.getString("direct");

                        // A non-leaf node is flagged if it has either value, not only if it has
                        // both.
                        if (EmptyUtil.isNotEmpty(mappingTag) || EmptyUtil.isNotEmpty(direct)) {
                            isTip = true;
                        }
                    }
                }
                // 非最子级节点设置了映射或到期现金流方向
                if (isTip) {
                    this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("仅最子级节点可设置到期现金流方向和映射，请修改。",
                            "SubjectSystemSaveValidator_6", "tmc-mrm-business"));
                }
            } else {
                // 科目体系树形结构单据体不能为空
                this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("科目体系配置不能为空。", "SubjectSystemSaveValidator_3",
                        "tmc-mrm-business"));
            }
            
            // Runs even when the entry checks above failed, so the legacy message can appear
            // together with them.
            boolean isNew = GapAnalysisHelper.judgeIsNew(dataEntity);
            if (!isNew) {
                // 旧的风险分析科目体系无法修改
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("风险分析科目体系已经升级改造（可灵活自定义科目映射关系），不支持对旧的风险分析科目体系进行修改。",
                                "SubjectSystemSaveValidator_8", "tmc-mrm-business"));
            }
        }
    }

    /**
     * 校验是否被引用
     */
    private boolean validateReference(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // 查询引用该科目体系的单据
        Object id = dataEntity.getPkValue();
        Set<String> bills;
        // A record with an empty primary key value has nothing to look up, so it passes this
        // check.
        if (EmptyUtil.isNoEmpty(id)) {
            List<BaseDataRefenceKey> list = BaseDataRefrenceHelper.getAllRefs(dataEntity.getDataEntityType().getName(), id);
            if (!list.isEmpty()) {
                // Only the referencing entity keys matter, so several references from the same
                // entity count as one.
                Set<String> refEntitySet =
                        list.stream().map(ref -> ref.getRefEntityKey()).collect(Collectors.toSet());
                bills = new HashSet<>(3);
                // Only these three entity keys block the save. References from any other entity
                // leave bills empty, and the method returns true.
                if (refEntitySet.contains("mrm_gap_analysis")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_gap_analysis")
                            .getDisplayName().getLocaleValue());
                }
                if (refEntitySet.contains("mrm_exrate_gap_analysis")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_exrate_gap_analysis")
                            .getDisplayName().getLocaleValue());
                }
                if (refEntitySet.contains("mrm_exrate_sensitivity")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_exrate_sensitivity")
                            .getDisplayName().getLocaleValue());
                }


                if (!bills.isEmpty()) {
                    // Each display name is wrapped in quotes and the names are joined with "、", so
                    // references from two analysis bills give two quoted names in one message. The
                    // set has no fixed order.
                    bills = bills.stream().map(bill -> "“" + bill + "”").collect(Collectors.toSet());
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                            "该风险分析科目体系已被%s引用，不允许修改。",
                            "SubjectSystemSaveValidator_11", "tmc-mrm-business",
                            String.join("、", bills)));
                    // Returning false tells validate to skip the remaining checks for this entity.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 外币业务单据和到期现金流方向与科目树形结构单据体关系转换
     *
     * @param billType2EntryMapForDup
     * @param subjectEntryDO
     * @param mappingTag
     */
    private void toBillType2EntryMap(Map<String, Set<DynamicObject>> billType2EntryMapForDup, DynamicObject subjectEntryDO, String mappingTag) {
        // 解析映射标志
        FilterCondition filterCondition = SerializationUtils.fromJsonString(mappingTag, FilterCondition.class);
        // The mapping_tag string is read as serialized filter-condition JSON, and every filter row
        // adds its base-data values.
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        List<String> billTypes = new ArrayList<>(10);
        for (SimpleFilterRow simpleFilterRow : filterRows) {
            List<FilterValue> baseDataIds = simpleFilterRow.getBaseDataIds();
            // Each base-data value is cast to String and used as a bill type.
            billTypes.addAll(baseDataIds.stream().map(filterValue -> (String) filterValue.getValue()).collect(Collectors.toList()));
        }
        for (String billType : billTypes) {
            // 外币业务单据名称#到期现金流方向
            billType = String.join("#", billType, subjectEntryDO.getString("direct"));
            Set<DynamicObject> entrySet = billType2EntryMapForDup.get(billType);
            // A set is created the first time a key appears. Different entries with the same key
            // gather in one set, and an entry that lists the same bill type twice is stored only
            // once.
            if (entrySet == null) {
                entrySet = new HashSet<>(5);
                billType2EntryMapForDup.put(billType, entrySet);
            }
            entrySet.add(subjectEntryDO);
        }
    }

    /**
     * A fixed list of four entity keys, filled once by the static block when the class is loaded.
     */
    private static List<String> FOREX_BILLS = new ArrayList<>(4);

    static {
        FOREX_BILLS.add("tm_forex");
        FOREX_BILLS.add("tm_forex_forward");
        FOREX_BILLS.add("tm_forex_options");
        FOREX_BILLS.add("tm_forex_swaps");
    }

}
