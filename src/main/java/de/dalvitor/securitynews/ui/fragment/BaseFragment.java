package de.dalvitor.securitynews.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * onCreateView calls initViews, then setTypeFace, then initListener. The typeface and listener
 * hooks can therefore rely on the views being found.
 */
public abstract class BaseFragment extends Fragment{

    private Bundle savedInstanceBundle;

    /**
     * Registriert einen Broadcastreceiver, welcher die vom Service gesendete Nachricht empfangen kann.
     */
    protected abstract void registerBroadcastReceiver();

    /**
     * Löst die Registrierung des Broadcastreceivers zum senden der Daten auf.
     */
    protected abstract void unregisterBroadcastReceiver();

    /**
     *
     * @return Layoutressource, welche für das Fragment benutzt werden soll.
     */
    protected abstract int getFragmentLayoutResourceId();

    /**
     * Initialisiert alle UI-Referenzen.
     * @param rootView Basis-Layout, für die Suche nach den Views.
     */
    protected abstract void initViews(View rootView);

    /**
     * Initialisiert alle UI-Listener.
     */
    protected abstract void initListener();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Only the bundle from onCreate is kept. It is null on a first creation and is handed to
        // restoreInstanceState on the first resume only.
        savedInstanceBundle = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getFragmentLayoutResourceId(), container, false);
        initViews(rootView);
        setTypeFace(rootView);
        initListener();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreInstanceState(savedInstanceBundle);
        savedInstanceBundle = null;
        // Receivers are registered in onResume and released in onPause.
        registerBroadcastReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcastReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveInstanceState(outState);
    }

    /**
     * Called from onSaveInstanceState after the super call, so values written here land in the
     * same bundle.
     */
    protected void saveInstanceState(Bundle outState) {
        //subclasses implement this to save needed values in savedInstanceState
    }

    protected void restoreInstanceState(Bundle savedInstanceBundle) {
        //subclasses implement this to restore above saved values
    }

    protected Bundle getSavedInstanceBundle() {
        return savedInstanceBundle;
    }

    protected void setTypeFace(View rootView){
        //overwrite this to change the Typeface
    }
}
