/*
 * Holds the values that SNMPmanager reads from and writes to XML. The top-level instance read from
 * mib.xml supplies the client name, the email address and a mibs list of nested instances, where
 * each nested instance's ipport names one device. A fresh instance written out carries the client
 * name, a formatted timestamp in data and the count list of collected values.
 */
package welnoto.SNMPmaneger;

import java.util.List;

public class SNMPManagerBean {
    private String email;
    private String cliente;
    private String data;
    private String ipport;
    private String oidName;           
    private String oidSerial;
    private String oidCount; 
    /**
     * Raw list; locateXmlMib casts each element to SNMPManagerBean, so any other element type
     * fails with ClassCastException.
     */
    private List mibs;
    /**
     * Raw list of string responses, three per responding device, kept in the order they were read.
     */
    private List count;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getIpport() {
        return ipport;
    }

    public void setIpport(String ipport) {
        this.ipport = ipport;
    }

    public String getOidName() {
        return oidName;
    }

    public void setOidName(String oidName) {
        this.oidName = oidName;
    }
    
    public String getOidSerial() {
        return oidSerial;
    } 

    public void setOidSerial(String oidSerial) {
        this.oidSerial = oidSerial;
    }

    public String getOidCount() {
        return oidCount;
    }

    public void setOidCount(String oidCount) {
        this.oidCount = oidCount;
    }

    public List getMibs() {
        return mibs;
    }

    public void setMibs(List mibs) {
        this.mibs = mibs;
    }

    public List getCount() {
        return count;
    }

    public void setCount(List count) {
        this.count = count;
    }
    
    
}
