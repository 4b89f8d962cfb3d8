/*
 * Keeps one lazily created shared instance of error-specification data: a string-value map and a
 * callee-to-caller map that must be set before ErrSpecRunPhase runs, plus the two result maps that
 * phase publishes here. Each map field starts null and changes only through its setter.
 */
package cn.edu.valtarix.tsmart.core.phase.errSpec;

import com.google.common.collect.Multimap;

import java.util.ArrayList;

public class ErrSpecGlobalInfo {
    private static ErrSpecGlobalInfo instance = null;
    public static final int ASSERT_ERR_CODE = 0;

    /**
     * Keys are value names with a leading "@"; findErrorHandlingType looks up call operands here
     * and tests each mapped string for error keywords.
     */
    private Multimap<String, String> stringGetValueMap;

    /**
     * Per callee, each inner map ties a caller name to the variable names in that caller that
     * findPattern checks compares against.
     */
    private Multimap<String, Multimap<String,String>> calleeGetCallerMap;

    private Multimap<String, ArrayList<String>> ErrSpecSet;
    private Multimap<String, ArrayList<String>> MaybeErrSpecSet;

    private ErrSpecGlobalInfo() {
    }

    public Multimap<String, String> getStringGetValueMap(){
        return stringGetValueMap;
    }

    public void setStringGetValueMap(Multimap<String, String> stringGetValueMap){
        this.stringGetValueMap = stringGetValueMap;
    }

    public void setCalleeGetCallerMap(Multimap<String, Multimap<String,String>> calleeGetCallerMap){
        this.calleeGetCallerMap = calleeGetCallerMap;
    }

    public Multimap<String, Multimap<String,String>> getCalleeGetCallerMap(){
        return calleeGetCallerMap;
    }


    public Multimap<String, ArrayList<String>> getMaybeErrSpecSet(){
        return MaybeErrSpecSet;
    }
    public void setMaybeErrSpecSet(Multimap<String, ArrayList<String>> MaybeErrSpecSet){
        this.MaybeErrSpecSet = MaybeErrSpecSet;
    }

    public void setErrSpecSet(Multimap<String, ArrayList<String>> ErrSpecSet){
        this.ErrSpecSet = ErrSpecSet;
    }

    public Multimap<String, ArrayList<String>> getErrSpecSet(){
        return ErrSpecSet;
    }

    public static ErrSpecGlobalInfo getInstance(){
        if(instance == null){
            instance = new ErrSpecGlobalInfo();
        }

        return instance;
    }




}
