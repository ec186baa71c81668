/*
 * Bean holding one goal's id, name, description, category and usage count, each reached only
 * through its getter and setter.
 */
package com.ixrovik.virtuoso.models;

public class PPDeviceGoalsModel {

    /**
     * Numbers start at 0 and strings at null, so an unset goal has id 0 and no name.
     */
    private  int nId = 0 ;
    private String sName = null ;
    private String sDesc = null ;
    private String sCategory = null ;
    private int nDeviceUsage = 0 ;
    
    
    public void setId(int id){
        this.nId = id ; 
    }
    
    public int getId(){
        return this.nId ; 
    }

    public void setName(String name){
        this.sName = name ; 
    }
    
    public String getName(){
        return this.sName  ; 
    }
    
    public void setDesc(String desc){
        this.sDesc = desc ; 
    }
    
    public String getDesc(){
        return this.sDesc ; 
    }

    public void setCategory(String category){
        this.sCategory = category ; 
    }
    
    public String getCategory(){
        return this.sCategory ; 
    }
    
    
    public void setDeviceUsage(int usage){
        this.nDeviceUsage = usage ; 
    }
    
    /**
     * Returns whatever setDeviceUsage last stored, with no range check, so negative values come
     * back unchanged, and 0 when never set.
     */
    public int getsDeviceUsage(){
        return this.nDeviceUsage ; 
    }
    
    
    
}
