/*
 * One business record pushed in through the exchange-rate draft open API. Base data are given
 * by number (org, currency, bank, bank account); exMap holds extra draft-data fields by key, and
 * the two lists are the principal and interest cash flows.
 */
package kd.tmc.mrm.common.openapi.exrate;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Plain mutable holder with no constructor logic, defaults, validation, equals or hashCode, so
 * every field stays null until its setter runs and a reader must treat each one as optional.
 * Setters keep the given reference and getters hand it back, so a Date, map or list the caller
 * changes after setting also changes this record.
 */
public class ExRateDraftDataDetail {

    private String datasource;

    private String bizbillno;

    /**
     * Held as text only; nothing here checks that the number exists or that org, bank and account
     * belong together.
     */
    private String orgnum;

    private String currency;

    private String bank;

    private String bankaccount;

    private String billtypetext;

    private String bizbillstatus;

    private String bizstatus;

    private String counterpartytype;

    private String counterpartytext;

    /**
     * The three dates are java.util.Date, so a time of day rides along with each, and nothing here
     * requires startdate to be on or before interestdate or enddate.
     */
    private Date startdate;

    private Date interestdate;

    private Date enddate;

    /**
     * These code fields are free strings; no allowed set of values is enforced in this class.
     */
    private String ratetype;

    private String contracttype;

    private String fxcurrencydirect;

    private String swapdir;

    /**
     * Values are untyped Object, so a reader must convert each one according to its key; the map
     * may be null, empty or filled.
     */
    private Map<String, Object> exMap;

    /**
     * May be null or empty; entries keep the caller's order, since nothing here sorts them by
     * capdate.
     */
    private List<ExRateDraftDataCapEntry> capcashflowentry;

    /**
     * Follows the same rules as the principal list: possibly null or empty, kept in the caller's
     * order.
     */
    private List<ExRateDraftDataIntEntry> incashflowtab;

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getBizbillno() {
        return bizbillno;
    }

    public void setBizbillno(String bizbillno) {
        this.bizbillno = bizbillno;
    }

    public String getOrgnum() {
        return orgnum;
    }

    public void setOrgnum(String orgnum) {
        this.orgnum = orgnum;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getBankaccount() {
        return bankaccount;
    }

    public void setBankaccount(String bankaccount) {
        this.bankaccount = bankaccount;
    }

    public String getBilltypetext() {
        return billtypetext;
    }

    public void setBilltypetext(String billtypetext) {
        this.billtypetext = billtypetext;
    }

    public String getBizbillstatus() {
        return bizbillstatus;
    }

    public void setBizbillstatus(String bizbillstatus) {
        this.bizbillstatus = bizbillstatus;
    }

    public String getBizstatus() {
        return bizstatus;
    }

    public void setBizstatus(String bizstatus) {
        this.bizstatus = bizstatus;
    }

    public String getCounterpartytype() {
        return counterpartytype;
    }

    public void setCounterpartytype(String counterpartytype) {
        this.counterpartytype = counterpartytype;
    }

    public String getCounterpartytext() {
        return counterpartytext;
    }

    public void setCounterpartytext(String counterpartytext) {
        this.counterpartytext = counterpartytext;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getInterestdate() {
        return interestdate;
    }

    public void setInterestdate(Date interestdate) {
        this.interestdate = interestdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public String getRatetype() {
        return ratetype;
    }

    public void setRatetype(String ratetype) {
        this.ratetype = ratetype;
    }

    public String getContracttype() {
        return contracttype;
    }

    public void setContracttype(String contracttype) {
        this.contracttype = contracttype;
    }

    public String getFxcurrencydirect() {
        return fxcurrencydirect;
    }

    public void setFxcurrencydirect(String fxcurrencydirect) {
        this.fxcurrencydirect = fxcurrencydirect;
    }

    public String getSwapdir() {
        return swapdir;
    }

    public void setSwapdir(String swapdir) {
        this.swapdir = swapdir;
    }

    /**
     * Returns the stored map itself, so putting a key through it changes this record.
     */
    public Map<String, Object> getExMap() {
        return exMap;
    }

    public void setExMap(Map<String, Object> exMap) {
        this.exMap = exMap;
    }

    /**
     * Returns the stored list itself; adding or removing entries through it edits this record's
     * cash flows.
     */
    public List<ExRateDraftDataCapEntry> getCapcashflowentry() {
        return capcashflowentry;
    }

    public void setCapcashflowentry(List<ExRateDraftDataCapEntry> capcashflowentry) {
        this.capcashflowentry = capcashflowentry;
    }

    public List<ExRateDraftDataIntEntry> getIncashflowtab() {
        return incashflowtab;
    }

    public void setIncashflowtab(List<ExRateDraftDataIntEntry> incashflowtab) {
        this.incashflowtab = incashflowtab;
    }
}
