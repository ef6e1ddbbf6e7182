/*
 * Keeps one shared, lazily created manager that fetches vacancies, metro stations and categories
 * from the REST client and merges them into a filter's results. Each request sends the access
 * token plus the filter's own parameters. On success the handler parses the "vars" array, adds
 * only entries not already present, and notifies listeners. A default filter and a search filter
 * exist, and setSearching swaps which one is current. Loading flags are raised in the handlers'
 * onStart and cleared in onFinish; the add-listener methods read them to decide whether to hand
 * over existing results at once.
 */
package com.galvidex.android.model;

import com.evvalin.utils.InternetConnection;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.galvidex.android.App;
import com.galvidex.android.api.Auth;
import com.galvidex.android.api.GalvidexRestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VacancyManagerEx {

    public static final int
            VACANCY_CIRCLE_1 = 1000,
            VACANCY_CIRCLE_2 = 3000,
            VACANCY_CIRCLE_3 = 5000;

    /**
     * Not final, but it is read only once, when the zoom field is initialised, so changing it
     * later does not change the stored zoom.
     */
    public static int ZOOM_DEFAULT = 12;

    public static final int ZOOM_ANIMATE_NEW = 14;

    public static final int ZOOM_ANIMATE_THRESHOLD = 10;

    public static final int DEFAULT_CITY_ZOOM = 10;

    public static final LatLng DEFAULT_CITY = new LatLng( 55.75166702270508, 37.61777877807617);

    /**
     * Values for the type argument of loadUserVacancies; only USER_RESPONSE selects the responses
     * endpoint, so any other value, USER_OP_UNDEF included, fetches favorites.
     */
    public static final int USER_RESPONSE = 0, USER_FAVORITE = 1, USER_OP_UNDEF = -1;

    private static VacancyManagerEx instance;

    /**
     * The loading flags are true between a request's onStart and onFinish; isSearching records
     * which filter setSearching made current.
     */
    private boolean
            isCategoryLoading,
            isMetroLoading,
            isVacancyLoading,
            isSearching;

    private boolean hasMetro = true;

    /**
     * Last position and zoom given to loadVacancies, reused by the no-argument overload; before
     * any load they are DEFAULT_CITY and ZOOM_DEFAULT.
     */
    private LatLng oldPosition = DEFAULT_CITY;
    private float zoom = ZOOM_DEFAULT;

    private VacancyFilter currentFilter;

    private List<Citizenship> citizenshipList = new ArrayList<Citizenship>();

    private List<OnVacancyLoadedListener> onVacancyLoadedListeners = new ArrayList<OnVacancyLoadedListener>();
    private List<OnMetroLoadedListener> onMetroLoadedListeners = new ArrayList<OnMetroLoadedListener>();
    private List<OnCategoryLoadedListener> onCategoryLoadedListeners = new ArrayList<OnCategoryLoadedListener>();
    /**
     * Every vacancy parsed by either load method, keyed by id; the first object seen for an id is
     * kept, and later ones with the same id do not replace it.
     */
    private Map<Long, Vacancy> allVacancyMap = new HashMap<Long, Vacancy>();

    private VacancyFilter searchFilter = new VacancyFilter();
    /**
     * Fixed for the manager's lifetime; setSearching(false) always switches back to it.
     */
    private final VacancyFilter defaultFilter;

    /**
     * Creates the single manager on first call; its constructor makes the default filter current.
     */
    public static VacancyManagerEx getInstance() {
        if(instance == null)
            instance = new VacancyManagerEx();
        return instance;
    }

    private VacancyManagerEx() {
        defaultFilter = VacancyFilter.getDeafault();
        setCurrentFilter(defaultFilter);
    }

    /**
     * Reuses the current filter and the stored position and zoom; with no explicit listener,
     * results go to the registered listeners.
     */
    public void loadVacancies() {
        loadVacancies(getCurrentFilter(), getLastPosition(), zoom, null);
    }

    public void loadVacancies(LatLng pos, float zoom) {
        loadVacancies(getCurrentFilter(), pos, zoom, null);
    }

    /**
     * Position and zoom are stored before the connectivity check, so they are remembered even
     * offline, where no request is sent and no listener is ever called.
     */
    public void loadVacancies(final VacancyFilter filter, LatLng pos, float zoom, final OnVacancyLoadedListener listener) {
        if(pos == null)
            throw new IllegalArgumentException("position can not be null");

        oldPosition = pos;
        this.zoom = zoom;

        if(InternetConnection.isConnectionActive(App.getInstance())) {

            RequestParams params = new RequestParams();
            params.put("auth_token", Auth.getInstance().getAccessToken());
            filter.prepareRequest(params);

            // The filter's isLoadNew flag picks between the two endpoints; both responses are
            // parsed the same way.
            GalvidexRestClient.get(filter.isLoadNew() ? "vacancies/last" : "vacancies/list", params, new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(String response) {
                    // Collects only vacancies newly added to the filter's results, so callbacks
                    // get the delta. For example, if the results hold A and B and the response
                    // holds B and C, listeners get [C] and the results become [A, B, C]. The
                    // membership test uses equals.
                    List<Vacancy> temp = new ArrayList<Vacancy>();
                    try {
                        JSONArray jsonArr = new JSONObject(response).getJSONArray("vars");
                        Vacancy v;
                        for(int i=0; i<jsonArr.length(); i++) {
                            v = GalvidexParser.parseVacancyFromJson(jsonArr.getJSONObject(i));

                            if(!allVacancyMap.containsKey(v.getVacancyId()))
                                allVacancyMap.put(v.getVacancyId(), v);

                            // The results checked and extended belong to the filter passed in,
                            // even if setSearching changed the current filter while the request
                            // was running.
                            if(!filter.getResults().getVacancyList().contains(v)) {
                                filter.getResults().getVacancyList().add(v);
                                temp.add(v);
                            }
                        }
                    } catch (Exception e) {
                        // A parse error stops the loop, but items added before it stay in the
                        // results and are still reported below, so a bad response can yield a
                        // partial or empty list.
                        e.printStackTrace();
                    }
                    // An explicit listener receives the result instead of the registered ones,
                    // never in addition to them.
                    if(listener != null) {
                        listener.onComplete(temp);
                    }else {
                        for(OnVacancyLoadedListener l : onVacancyLoadedListeners)
                            l.onComplete(temp);
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // onFinish runs after both success and failure, so the flag is cleared either
                    // way.
                    isVacancyLoading = false;
                }

                @Override
                public void onStart() {
                    super.onStart();
                    isVacancyLoading = true;
                }
            });
        }
    }

    /**
     * Unlike loadVacancies, this passes on every parsed vacancy, changes no filter's results and
     * sets no loading flag. It calls only the given listener, so with null the parsed data ends up
     * only in the id map.
     */
    public void loadUserVacancies(int type, final OnVacancyLoadedListener listener) {
        String url = type == USER_RESPONSE ? "vacancies/responses" : "favorites/list";

        if(InternetConnection.isConnectionActive(App.getInstance())) {
            RequestParams params = new RequestParams();
            params.put("auth_token", Auth.getInstance().getAccessToken());
            GalvidexRestClient.get(url, params, new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(String response) {
                    List<Vacancy> temp = new ArrayList<Vacancy>();
                    try {
                        JSONArray jsonArr = new JSONObject(response).getJSONArray("vars");
                        Vacancy v;
                        for(int i=0; i<jsonArr.length(); i++) {
                            v = GalvidexParser.parseVacancyFromJson(jsonArr.getJSONObject(i));
                            temp.add(v);
                            if(!allVacancyMap.containsKey(v.getVacancyId()))
                                allVacancyMap.put(v.getVacancyId(), v);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(listener != null)
                        listener.onComplete(temp);
                }
            });
        }
    }

    /**
     * No connectivity check is made here. The current filter is read twice: once for the request
     * parameters, and again for the result list when the response is parsed. These can be
     * different filters if setSearching runs in between.
     */
    public void loadMetroList() {
        RequestParams params = new RequestParams();
        params.put("auth_token", Auth.getInstance().getAccessToken());

        currentFilter.prepareRequest(params);

        GalvidexRestClient.get("metro", params, new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                isMetroLoading = true;
            }

            @Override
            public void onFinish() {
                super.onFinish();
                isMetroLoading = false;
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jsonArr = new JSONObject(response).getJSONArray("vars");
                    Metro m;
                    for(int i=0; i<jsonArr.length(); i++) {
                        m = Metro.parse(jsonArr.getString(i));
                        if(!getCurrentFilter().getResults().getMetroList().contains(m))
                            getCurrentFilter().getResults().getMetroList().add(m);
                    }
                    // Listeners get the whole metro list, not only the new entries, and are called
                    // only when parsing succeeds.
                    for(OnMetroLoadedListener l : onMetroLoadedListeners)
                        l.onComplete(getCurrentFilter().getResults().getMetroList());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Follows the same flow as loadMetroList, against the category endpoint and the category list
     * of whichever filter is current when the response arrives.
     */
    public void loadCategoryList() {
        RequestParams params = new RequestParams();
        params.put("auth_token", Auth.getInstance().getAccessToken());

        currentFilter.prepareRequest(params);

        GalvidexRestClient.get("category/list", params, new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                isCategoryLoading = true;
            }

            @Override
            public void onFinish() {
                super.onFinish();
                isCategoryLoading = false;
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jsonArr = new JSONObject(response).getJSONArray("vars");
                    VacancyCategory c;
                    for(int i=0; i<jsonArr.length(); i++) {
                        c = VacancyCategory.parse(jsonArr.getString(i));
                        if(!getCurrentFilter().getResults().getCategoryList().contains(c))
                            getCurrentFilter().getResults().getCategoryList().add(c);
                    }
                    for(OnCategoryLoadedListener l : onCategoryLoadedListeners)
                        l.onComplete(getCurrentFilter().getResults().getCategoryList());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A listener is registered at most once. The current metro list is replayed to it at once
     * unless a metro load is in flight, in which case it waits for that load's callback. The
     * replay also happens for a listener that was already registered.
     */
    public void addOnMetroSearchListener(OnMetroLoadedListener l) {
        if(!onMetroLoadedListeners.contains(l))
            onMetroLoadedListeners.add(l);

        if(!isMetroLoading())
            l.onComplete(getCurrentFilter().getResults().getMetroList());
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeOnMetroSearchListener(OnMetroLoadedListener l) {
        if(onMetroLoadedListeners.contains(l))
            onMetroLoadedListeners.remove(l);
    }

    public void addOnCategoryLoadedListener(OnCategoryLoadedListener l) {
        if(!onCategoryLoadedListeners.contains(l))
            onCategoryLoadedListeners.add(l);

        if(!isCategoryLoading())
            l.onComplete(getCurrentFilter().getResults().getCategoryList());
    }

    public void removeOnCategoryLoadedListener(OnCategoryLoadedListener l) {
        if(onCategoryLoadedListeners.contains(l))
            onCategoryLoadedListeners.remove(l);
    }

    /**
     * The immediate replay gives the full current vacancy list, whereas load callbacks deliver
     * only newly added vacancies.
     */
    public void addOnVacancyLoadedListener(OnVacancyLoadedListener l) {
        if(!onVacancyLoadedListeners.contains(l))
            onVacancyLoadedListeners.add(l);

        if(!isVacancyLoading())
            l.onComplete(getCurrentFilter().getResults().getVacancyList());
    }

    public void removeOnVacancyLoadedListener(OnVacancyLoadedListener l) {
        if(onVacancyLoadedListeners.contains(l))
            onVacancyLoadedListeners.remove(l);
    }

    public static interface OnVacancyLoadedListener {
        void onComplete(List<Vacancy> vacancies);
    }

    public static interface OnMetroLoadedListener {
        void onComplete(List<Metro> metros);
    }

    public static interface OnCategoryLoadedListener {
        void onComplete(List<VacancyCategory> categories);
    }

    public LatLng getLastPosition() {
        return oldPosition;
    }

    public float getZoom() {
        return zoom;
    }

    public VacancyFilter getCurrentFilter() {
        return currentFilter;
    }

    /**
     * Changes currentFilter without touching isSearching, so a later setSearching call replaces
     * this choice.
     */
    public void setCurrentFilter(VacancyFilter currentFilter) {
        this.currentFilter = currentFilter;
    }

    public boolean isVacancyLoading() {
        return isVacancyLoading;
    }

    public boolean isMetroLoading() {
        return isMetroLoading;
    }

    public boolean isCategoryLoading() {
        return isCategoryLoading;
    }

    /**
     * Returns the results of whichever filter is current at call time.
     */
    public FilteredResult getFilteredResults() {
        return getCurrentFilter().getResults();
    }

    /**
     * Resets the search filter; in search mode also clears its results. The default filter's
     * results and the id map are left as they are.
     */
    public void reset() {
        if(isSearching) {
            getCurrentFilter().getResults().getVacancyList().clear();
            getCurrentFilter().getResults().getMetroList().clear();
            getCurrentFilter().getResults().getCategoryList().clear();
        }
        // getInstance() returns this same object here, because the only constructor is private and
        // only getInstance calls it.
        getInstance().getSearchFilter().reset();
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers affect the manager.
     */
    public Map<Long,Vacancy> getAllVacancies() {
        return allVacancyMap;
    }

    public VacancyFilter getSearchFilter() {
        return searchFilter;
    }

    public boolean isSearching() {
        return isSearching;
    }

    /**
     * The filter being left keeps its results, so switching back restores the default filter's
     * loaded data.
     */
    public void setSearching(boolean isSearching) {
        this.isSearching = isSearching;
        if(isSearching)
            currentFilter = searchFilter;
        else currentFilter = defaultFilter;
    }

    public boolean hasMetro() {
        return hasMetro;
    }

    /**
     * Only stores the flag; no loading method in this class reads it.
     */
    public void setHasMetro(boolean hasMetro) {
        this.hasMetro = hasMetro;
    }

    /**
     * Starts empty, and nothing in this class fills it; callers receive the live list.
     */
    public List<Citizenship> getCitizenshipList() {
        return citizenshipList;
    }

}
