/*
 * Checks a scenario-simulation record before save and adds error messages to each
 * ExtendedDataEntity instead of stopping at the first problem. validate runs six independent
 * checks on each entity in a fixed order, and all of them read fields that getSelector lists.
 * validateSimulateExRate picks one of four routines from the scenario method (custom or not) and
 * the section type (multi-section or not). The routines differ in which collection they read (the
 * header simulateentry or each section's simulatesubentry), whether more than one row is allowed
 * and whether a currency is required. Every routine checks the first simulatenum rate columns:
 * percent form needs values in [-100, 100], any other form needs values above zero.
 */
package kd.tmc.mrm.business.validate.scenariosimulation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.ExScenarioMethodEnum;
import kd.tmc.mrm.common.enums.ExSectionTypeEnum;
import kd.tmc.mrm.common.enums.ExSimulateFormEnum;

public class ExScenarioSimulationSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Count of numbered rate columns per entry row. getSelector registers suffixes 1 through this
     * value, so with 5 it lists simulateexrate1 to simulateexrate5 and subsimulateexrate1 to
     * subsimulateexrate5.
     */
    public static final int MAX_SIMULATE_EXRATE_COLUMN_COUNT = 5;

    @Override
    public List<String> getSelector() {
        // Extends the inherited field list with every header, entry and sub-entry field that the
        // checks below read.
        List<String> selector = super.getSelector();
        selector.add("org");
        selector.add("currency");
        selector.add("scenariomethod");
        selector.add("sectiontype");
        selector.add("sectionvalue");
        selector.add("rankcount");
        selector.add("simulateform");
        selector.add("simulatenum");
        selector.add("simulateentry");
        selector.add("simulatesubentry");
        selector.add("simulatesubentry.subsimulatecurrency");
        selector.add("simulateentry.simulatecurrency");
        // The suffix is i+1 so names start at 1, which matches the "+(j+1)" names that the
        // validation loops build.
        for(int i=0;i<MAX_SIMULATE_EXRATE_COLUMN_COUNT;i++){
            selector.add("simulateentry.simulateexrate"+(i+1));
            selector.add("simulatesubentry.subsimulateexrate"+(i+1));
        }
        // 区间分录
        selector.add("sectionentry");
        // sectiondesc, left and unit are fields of section entry rows. sectiondesc names a section
        // in messages, and validateSecion reads left and unit.
        selector.add("sectiondesc");
        selector.add("left");
        selector.add("unit");
        return selector;
    }

    /**
     * Each check only appends messages and none ends the loop early. One record can therefore
     * report several problems at once, for example a missing base currency and an empty rate
     * entry.
     */
    public void validate(ExtendedDataEntity[] extendedDataEntities)  throws KDBizException{
        for(ExtendedDataEntity extendedDataEntity:extendedDataEntities){
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            validateCurrency(extendedDataEntity,dataEntity);
            validateRankCount(extendedDataEntity,dataEntity);
            validateSectionValue(extendedDataEntity,dataEntity);
            validateSecion(extendedDataEntity,dataEntity);
            validateRefered(extendedDataEntity,dataEntity);
            validateSimulateExRate(extendedDataEntity,dataEntity);
        }
    }

    /**
     * sectionvalue is required only when the section type is single-section. A multi-section
     * record is checked through its section entry in validateSecion instead.
     */
    private void validateSectionValue(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        String sectionType = dataEntity.getString("sectiontype");
        if(ExSectionTypeEnum.isSingleSection(sectionType)){
            String sectionValue = dataEntity.getString("sectionvalue");
            if(EmptyUtil.isEmpty(sectionValue)){
                addErrorMessage(extendedDataEntity
                        ,ResManager.loadKDString("“汇率波动区间（ymd）”不能为空。","ExScenarioSimulationSaveValidator_7","tmc-mrm-business",new Object[0]));
            }
        }
    }

    /**
     * The rank count is required only for the rank scenario method. Other methods skip this field.
     */
    private void validateRankCount(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        String scenarioMethod = dataEntity.getString("scenariomethod");
        if(ExScenarioMethodEnum.isRank(scenarioMethod)){
            Long rankCount = dataEntity.getLong("rankcount");
            if(EmptyUtil.isEmpty(rankCount)){
                addErrorMessage(extendedDataEntity
                        ,ResManager.loadKDString("净敞口排名靠前币种数不能为空。","ExScenarioSimulationSaveValidator_6","tmc-mrm-business",new Object[0]));
            }
        }
    }

    /**
     * Reports an error only when an analysis org is set but no currency is filled in, and the
     * message quotes the org's name. A missing org yields no message here.
     */
    private void validateCurrency(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        if(org!=null && currency == null){
            addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("”%s”分析主体无法找到对应的本位币，请先维护本位币。"
                    ,"ExScenarioSimulationSaveValidator_0","tmc-mrm-business",new Object[0]),org.getString("name")));
        }
    }

    private void validateRefered(ExtendedDataEntity extendedDataEntity, DynamicObject data) {
        Long id = (Long) data.getPkValue();
        // An empty primary key means the record is new and not yet saved, so nothing can reference
        // it yet and the lookup is skipped.
        if(EmptyUtil.isEmpty(id)){
            // 新增时不用判断
            return;
        }
        String entityName = "mrm_ex_scenario_sim";
        // Looks up every reference to this id under the entity name mrm_ex_scenario_sim. Any
        // reference found blocks the save with the "already referenced" message.
        List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper.getAllRefs(entityName,data.getPkValue());
        if(!EmptyUtil.isEmpty(allRefs)){
            addErrorMessage(extendedDataEntity
                    ,ResManager.loadKDString("已被敏感性分析单据引用，不能修改。","ExScenarioSimulationSaveValidator_1","tmc-mrm-business",new Object[0]));
        }
    }

    /**
     * 校验模拟汇率
     */
    private void validateSimulateExRate(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        String scenarioMethod = dataEntity.getString("scenariomethod");
        String sectionType = dataEntity.getString("sectiontype");
        String simulateForm = dataEntity.getString("simulateform");
        int simulatenum = dataEntity.getInt("simulatenum");
        // The percent flag is computed once and passed to all four routines. It decides between
        // the range check and the positive check.
        boolean isPercentSimulateFormEnum = ExSimulateFormEnum.isPercent(simulateForm);
        // Dispatch: a custom method with multi-section goes to defineMutilSection. A custom method
        // with any other section type goes to defineUnMutilSection. A non-custom method goes to
        // the unDefine pair, again split by section type.
        if(ExScenarioMethodEnum.isDefine(scenarioMethod)) {
            // 自定义
            if(ExSectionTypeEnum.isMutilSection(sectionType)){//多区间段
                defineMutilSectionValidation(extendedDataEntity,dataEntity,isPercentSimulateFormEnum,simulatenum);
            }else{
                defineUnMutilSectionValidation(extendedDataEntity,dataEntity,isPercentSimulateFormEnum,simulatenum);
            }
        }else{// 非自定义
            if(ExSectionTypeEnum.isMutilSection(sectionType)){
                unDefineMutilSectionValidation(extendedDataEntity,dataEntity,isPercentSimulateFormEnum,simulatenum);
            }else{
                unDefineUnMutilSectionValidation(extendedDataEntity,dataEntity,isPercentSimulateFormEnum,simulatenum);
            }

        }
    }

    /**
     * 非自定义和单区间
     */
    private void unDefineUnMutilSectionValidation(ExtendedDataEntity extendedDataEntity
            , DynamicObject dataEntity, boolean isPercentSimulateFormEnum, int simulatenum) {
        // A non-custom single section allows exactly one header row and does not check its
        // currency, unlike the custom variant.
        DynamicObjectCollection simulateentryList = dataEntity.getDynamicObjectCollection("simulateentry");
        if(simulateentryList.size()<=0){
            addErrorMessage(extendedDataEntity,ResManager.loadKDString("模拟汇率分录不能为空。","ExScenarioSimulationSaveValidator_4","tmc-mrm-business",new Object[0]));
        }else{
            // When there are two or more rows, only the count error is raised and no rate values
            // are checked.
            if(simulateentryList.size()>1){
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("模拟汇率分录最多只能有一行。","ExScenarioSimulationSaveValidator_5","tmc-mrm-business",new Object[0]));

            }else {
                DynamicObject simulateEntry = simulateentryList.get(0);
                // The percent range is inclusive: -100 and 100 pass, while 100.01 or -100.5 fail.
                if(isPercentSimulateFormEnum){// 百分比形式
                    for(int j=0;j < simulatenum;j++){
                        BigDecimal simulateExrate = simulateEntry.getBigDecimal("simulateexrate"+(j+1));
                        if (simulateExrate.compareTo(BigDecimal.valueOf(-100)) < 0
                                || simulateExrate.compareTo(BigDecimal.valueOf(100)) > 0) {
                            // The row number is fixed at 1 because only a single-row entry reaches
                            // this point.
                            addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("模拟汇率分录第%s行的模拟汇率要大于或等于-100且小于或等于100。",
                                    "ExScenarioSimulationSaveValidator_11","tmc-mrm-business",new Object[0]),1));
                            // Stops after the first bad column, so a row yields at most one rate
                            // message even if several columns are out of range.
                            break;
                        }
                    }
                }else{
                    for(int j=0;j < simulatenum;j++){
                        BigDecimal simulateExrate = simulateEntry.getBigDecimal("simulateexrate"+(j+1));
                        // Non-percent rates must be strictly positive, so 0 is rejected just like
                        // a negative value.
                        if (simulateExrate.compareTo(BigDecimal.ZERO) <= 0) {
                            addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("模拟汇率分录第%s行的模拟汇率要大于0。",
                                    "ExScenarioSimulationSaveValidator_13","tmc-mrm-business",new Object[0]),1));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 非自定义，多区间
     */
    private void unDefineMutilSectionValidation(ExtendedDataEntity extendedDataEntity
            , DynamicObject dataEntity, boolean isPercentSimulateFormEnum, int simulatenum) {
        // Each section row must carry exactly one sub-entry row. Every message names the section
        // by its sectiondesc. With no section rows nothing is reported here, and validateSecion
        // covers that case.
        DynamicObjectCollection sectionentryList = dataEntity.getDynamicObjectCollection("sectionentry");
        for (DynamicObject sectionentry : sectionentryList) {
            String sectionDesc = sectionentry.getString("sectiondesc");
            DynamicObjectCollection simulatesubentryList = sectionentry.getDynamicObjectCollection("simulatesubentry");
            if (simulatesubentryList.size() > 0) {
                // Too many sub rows gives only a count message for that section, and the loop then
                // moves on to the next section.
                if (simulatesubentryList.size() > 1) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“%1$s”区间段的模拟汇率分录最多只能有一行。",
                            "ExScenarioSimulationSaveValidator_9", "tmc-mrm-business", new Object[0]), sectionDesc));
                }else{
                    DynamicObject subSimulateEntry = simulatesubentryList.get(0);
                    if(isPercentSimulateFormEnum){// 百分比形式
                        for(int j=0;j < simulatenum;j++){
                            BigDecimal subSimulateExrate = subSimulateEntry.getBigDecimal("subsimulateexrate"+(j+1));
                            // Same inclusive bounds as the header check, applied to the
                            // subsimulateexrate columns of the single sub row.
                            if (subSimulateExrate.compareTo(BigDecimal.valueOf(-100)) < 0
                                    || subSimulateExrate.compareTo(BigDecimal.valueOf(100)) > 0) {
                                addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("“%1$s”区间段的模拟汇率分录第“%2$s”行的模拟汇率应大于或等于-100且小于或等于100。",
                                        "ExScenarioSimulationSaveValidator_8","tmc-mrm-business",new Object[0]),sectionDesc,1));
                                break;
                            }
                        }
                    }else{
                        for(int j=0;j < simulatenum;j++){
                            BigDecimal subSimulateExrate = subSimulateEntry.getBigDecimal("subsimulateexrate"+(j+1));
                            // A zero or negative value in a non-percent column is rejected. Only
                            // the first such column per section is reported.
                            if (subSimulateExrate.compareTo(BigDecimal.ZERO) <= 0) {
                                addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("“%1$s”区间段的模拟汇率分录第“%2$s”行的模拟汇率要大于0。",
                                        "ExScenarioSimulationSaveValidator_12","tmc-mrm-business",new Object[0]),sectionDesc,1));
                                break;
                            }
                        }
                    }
                }

            } else {// entry is empty
                // A section without sub rows is reported once, and its rates are not checked.
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“%1$s”区间段的模拟汇率分录不能为空。",
                        "ExScenarioSimulationSaveValidator_10", "tmc-mrm-business", new Object[0]), sectionDesc));
            }

        }
    }

    /**
     * 单区间且自定义的情况
     */
    private void defineUnMutilSectionValidation(ExtendedDataEntity extendedDataEntity
            , DynamicObject dataEntity, boolean isPercentSimulateFormEnum, int simulatenum) {
        // A custom single section allows any number of header rows, and each row needs a currency
        // and valid rates.
        DynamicObjectCollection simulateentryList = dataEntity.getDynamicObjectCollection("simulateentry");
        // An empty collection gets a message here. The loop below then runs zero times, so no row
        // messages follow.
        if(simulateentryList.size()<=0){
            addErrorMessage(extendedDataEntity,ResManager.loadKDString("模拟汇率分录不能为空。","ExScenarioSimulationSaveValidator_4","tmc-mrm-business",new Object[0]));
        }
        for(int i=0;i<simulateentryList.size();i++){
            DynamicObject simulateEntry = simulateentryList.get(i);
            DynamicObject currency = simulateEntry.getDynamicObject("simulatecurrency");
            // A missing currency is reported, but the same row's rates are still checked, so one
            // row can give two messages.
            if (currency == null) {
                addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("模拟汇率分录第%s行币种未填。",
                        "ExScenarioSimulationSaveValidator_3","tmc-mrm-business",new Object[0]),i+1));
            }
            if(isPercentSimulateFormEnum){// 百分比形式
                for(int j=0;j < simulatenum;j++){
                    BigDecimal simulateExrate = simulateEntry.getBigDecimal("simulateexrate"+(j+1));
                    if (simulateExrate.compareTo(BigDecimal.valueOf(-100)) < 0
                            || simulateExrate.compareTo(BigDecimal.valueOf(100)) > 0) {
                        // The reported row number is i+1, 1-based. For example, bad values in the
                        // first and third rows give messages for rows 1 and 3.
                        addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("模拟汇率分录第%s行的模拟汇率要大于或等于-100且小于或等于100。",
                                "ExScenarioSimulationSaveValidator_11","tmc-mrm-business",new Object[0]),i+1));
                        // Breaks only the column loop. Later rows are still checked.
                        break;
                    }
                }
            }else{
                for(int j=0;j < simulatenum;j++){
                    BigDecimal simulateExrate = simulateEntry.getBigDecimal("simulateexrate"+(j+1));
                    if (simulateExrate.compareTo(BigDecimal.ZERO) <= 0) {
                        // The positive check uses the same 1-based row numbering and stops at the
                        // first non-positive column of the row.
                        addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("模拟汇率分录第%s行的模拟汇率要大于0。",
                                "ExScenarioSimulationSaveValidator_13","tmc-mrm-business",new Object[0]),i+1));
                        break;
                    }
                }
            }

        }
    }

    /**
     * 多区间段自定义
     */
    private void defineMutilSectionValidation(ExtendedDataEntity extendedDataEntity
            , DynamicObject dataEntity, boolean isPercentSimulateFormEnum, int simulatenum) {
        // A custom multi-section record has a nested walk: every section must have at least one
        // sub row, and every sub row needs a currency and valid rates.
        DynamicObjectCollection sectionentryList = dataEntity.getDynamicObjectCollection("sectionentry");
        for (DynamicObject sectionentry : sectionentryList) {
            String sectionDesc = sectionentry.getString("sectiondesc");
            DynamicObjectCollection simulatesubentryList = sectionentry.getDynamicObjectCollection("simulatesubentry");
            if (simulatesubentryList.size() > 0) {
                for (int i = 0; i < simulatesubentryList.size(); i++) {
                    DynamicObject subSimulateEntry = simulatesubentryList.get(i);
                    // A missing sub-row currency is reported with both the section description and
                    // the 1-based row inside that section.
                    DynamicObject currency = subSimulateEntry.getDynamicObject("subsimulatecurrency");
                    if (currency == null) {
                        addErrorMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("“%1$s”区间段的模拟汇率分录第“%2$s”行币种未填。",
                                        "ExScenarioSimulationSaveValidator_2","tmc-mrm-business", new Object[0]),sectionDesc,( i + 1)));
                    }
                    if(isPercentSimulateFormEnum){// 百分比形式
                        for(int j=0;j < simulatenum;j++){
                            BigDecimal subSimulateExrate = subSimulateEntry.getBigDecimal("subsimulateexrate"+(j+1));
                            if (subSimulateExrate.compareTo(BigDecimal.valueOf(-100)) < 0
                                    || subSimulateExrate.compareTo(BigDecimal.valueOf(100)) > 0) {
                                // Percent bounds are inclusive [-100, 100]. The message carries
                                // the section description and the sub-row number i+1.
                                addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("“%1$s”区间段的模拟汇率分录第“%2$s”行的模拟汇率应大于或等于-100且小于或等于100。",
                                        "ExScenarioSimulationSaveValidator_8","tmc-mrm-business",new Object[0]),sectionDesc,i+1));
                                break;
                            }
                        }
                    }else{
                        for(int j=0;j < simulatenum;j++){
                            BigDecimal subSimulateExrate = subSimulateEntry.getBigDecimal("subsimulateexrate"+(j+1));
                            if (subSimulateExrate.compareTo(BigDecimal.ZERO) <= 0) {
                                // A non-positive value fails. Only the first bad column of each
                                // sub row is reported, and later sub rows and sections continue.
                                addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("“%1$s”区间段的模拟汇率分录第“%2$s”行的模拟汇率要大于0。",
                                        "ExScenarioSimulationSaveValidator_12","tmc-mrm-business",new Object[0]),sectionDesc,i+1));
                                break;
                            }
                        }
                    }
                }

            } else {// entry is empty
                // An empty section is reported by its description, and its rates are skipped.
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“%1$s”区间段的模拟汇率分录不能为空。",
                        "ExScenarioSimulationSaveValidator_10", "tmc-mrm-business", new Object[0]), sectionDesc));
            }

        }
    }

    /**
     * 区间段校验
     */
    private void validateSecion(ExtendedDataEntity extendedDataEntity, DynamicObject data) {
        // Applies only to multi-section records. It checks the number of section rows first and
        // returns after the first count error, so for example 51 rows give only the over-50
        // message.
        String sectiontype = data.getString("sectiontype");
        if(ExSectionTypeEnum.isMutilSection(sectiontype)){
            if (data.getDynamicObjectCollection("sectionentry").size() > 50) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("缺口区间段个数不能超过50。", "SectionCfgSaveValidator_3", "tmc-mrm-business", new Object[0]));
                return;
            }
            // Exactly one row fails because at least two sections are required. Two to fifty rows
            // pass on to the point and unit checks.
            if (data.getDynamicObjectCollection("sectionentry").size() == 1) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("至少设置2个缺口区间段。", "SectionCfgSaveValidator_4", "tmc-mrm-business", new Object[0]));
                return;
            }
            if (data.getDynamicObjectCollection("sectionentry").size() == 0) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("缺口区间段没有设置。", "SectionCfgSaveValidator_1", "tmc-mrm-business", new Object[0]));
                return;
            }
            // Starts at index 1, so the first row's left point is never checked. Each later row
            // whose left is 0 is reported with its 1-based number i+1.
            for (int i = 1; i < data.getDynamicObjectCollection("sectionentry").size(); i++) {
                if (data.getDynamicObjectCollection("sectionentry").get(i).getInt("left") == 0) {
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("第%s行的区间段左侧点没有设置。", "SectionCfgSaveValidator_0", "tmc-mrm-business", new Object[]{i + 1}));
                }
            }
            // The time unit is read only from the first row. get(0) cannot fail here because an
            // empty collection already returned above.
            if (EmptyUtil.isEmpty(data.getDynamicObjectCollection("sectionentry").get(0).get("unit"))) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("区间段时间长度没有设置。", "SectionCfgSaveValidator_2", "tmc-mrm-business", new Object[0]));
            }
        }
    }
}
