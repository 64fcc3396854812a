/*
 * Keeps email, CPF, password and an authenticated flag in memory, backed by a private
 * SharedPreferences file named after the class. The constructor loads the stored values, setters
 * change only the in-memory fields, and nothing is persisted until savePreferences writes all four
 * together.
 */
package com.calrofen.meusim.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SimMasterCardPreferences {

    private SharedPreferences _sharedPrefs;
    private SharedPreferences.Editor _prefsEditor;
    private static final String APP_SHARED_PREFS = SimMasterCardPreferences.class.getSimpleName();
    private static final String KEY_Email = "SimMasterCardPreferences.Email";
    private static final String KEY_CPF = "SimMasterCardPreferences.CPF";
    private static final String KEY_Senha = "SimMasterCardPreferences.Senha";
    private static final String KEY_Autenticado = "SimMasterCardPreferences.Autenticated";


    private String Email;
    private String CPF;
    private String Senha;
    private boolean isAutenticated;

    public SimMasterCardPreferences(Context context) {
        _sharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        // A single editor is held for the object's life and reused on every save.
        _prefsEditor = _sharedPrefs.edit();
        getPreferences();
    }

    public void savePreferences() {
        _prefsEditor.putString(KEY_Email, this.Email);
        _prefsEditor.putString(KEY_CPF, this.CPF);
        _prefsEditor.putString(KEY_Senha, this.Senha);
        _prefsEditor.putBoolean(KEY_Autenticado, this.isAutenticated);
        // commit writes synchronously; a null string field is put as null, which SharedPreferences
        // treats as removing that key, so the next load reads "".
        _prefsEditor.commit();
    }

    /**
     * Missing keys load as "" and false; calling this discards setter changes not yet saved, and
     * returning this allows chaining.
     */
    public SimMasterCardPreferences getPreferences() {
        this.Email = _sharedPrefs.getString(KEY_Email, "");
        this.CPF = _sharedPrefs.getString(KEY_CPF, "");
        this.Senha = _sharedPrefs.getString(KEY_Senha, "");
        this.isAutenticated = _sharedPrefs.getBoolean(KEY_Autenticado, false);

        return this;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getCPF() {
        return CPF;
    }

    public void setCPF(String CPF) {
        this.CPF = CPF;
    }

    public String getSenha() {
        return Senha;
    }

    public void setSenha(String senha) {
        Senha = senha;
    }

    public boolean isAutenticated() {
        return isAutenticated;
    }

    public void setIsAutenticated(boolean isAutenticated) {
        this.isAutenticated = isAutenticated;
    }

}
