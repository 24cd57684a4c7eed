/*
 * Keeps user settings in the app's private SharedPreferences file and reads them back with fixed
 * defaults. Playback bookmarks live as one JSON string under LastVideoPositionNew: an object that
 * maps an episode id (from HelperMethods.getExpisodeId) to {"p": position, "t": timestamp}. Each
 * bookmark write reads that whole string, changes one entry and writes the whole string back. The
 * constructor moves entries from the older key and re-keys names containing "_";
 * updateBookmarksFromJSON merges a remote bookmark array into the object; getPlayHistory joins
 * bookmarks with episode catalogs, newest first. The remaining members are scalar settings and
 * option lists built from string resources.
 */
package com.talbeto.twit;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TALBETOAppSettings {
	
	/**
	 * Name of the preferences file; every getter and setter here reads and writes this one file.
	 */
	public static final String USER_SETTINGS = "UserSettings";

	/**
	 * Older bookmark key, read only by the constructor so its entries can be copied into the newer
	 * key.
	 */
	public static final String USER_SETTINGS_tLastVideoPositionOld = "LastVideoPosition";
	public static final String USER_SETTINGS_tLastVideoPositionNew = "LastVideoPositionNew";

	public static final String USER_SETTINGS_FeedRefresh = "refresh";
	public static final String USER_SETTINGS_MinUID = "MinUID";
	public static final String USER_SETTINGS_MinPWD = "MinPWD";
	public static final String USER_SETTINGS_UpgradeNotificationFreq = "UpgradeNotificationFreq";
	public static final String USER_SETTINGS_LastUpgradeNotificationFreq = "LastUpgradeNotification";
	public static final String USER_SETTINGS_LastSelectedSection = "LastSelectedSection";
	public static final String USER_SETTINGS_LastSelectedItemID = "LastSelectedItemID";
	
	public static final String USER_SETTINGS_EpisodeTitle = "episodetitle";
	
	private SharedPreferences mUserSettings;	
    private Context mContext;
	
	public TALBETOAppSettings(Context context) {
		mContext = context;
		// MODE_PRIVATE keeps the file readable only by this app.
		mUserSettings = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
		
		// An old entry is copied only when the new object lacks its episode id, the name
		// setLastVideoPosition saves it under. The copy gets the current time as its t.
		JSONObject old = getJSONObject(USER_SETTINGS_tLastVideoPositionOld);
		JSONObject newPositions = getJSONObject(USER_SETTINGS_tLastVideoPositionNew);
		
		@SuppressWarnings("unchecked")
		Iterator<String> oldKeys = old.keys();
	    while(oldKeys.hasNext()) {
	        String key = oldKeys.next();
	        try {
	        	if(!newPositions.has(HelperMethods.getExpisodeId(key)))
	        		setLastVideoPosition(old.getLong(key), key);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
		
		// Read again after the copy loop so the entries it wrote are included.
		JSONObject positions = getJSONObject(USER_SETTINGS_tLastVideoPositionNew);
		// The names are copied first: entries are removed from positions inside the loop.
		List<String> names = new ArrayList<String>();
		for (Iterator<String> it = positions.keys(); it.hasNext(); ) names.add(it.next());
		@SuppressWarnings("unchecked")
		Iterator<String> keys = names.iterator();
	    while(keys.hasNext()) {
	        String key = keys.next();
	        try {
	        	// Only names with at least one "_" are re-keyed; their entry is stored again under
	        	// getExpisodeId(key).
	        	if(key.split("_").length > 1) {
	        		JSONObject entry = positions.getJSONObject(key);

	        		// The old name is removed and saved first because saveJSONSetting rereads the
	        		// stored string; without this the old name would be written back with the new
	        		// one.
	        		if(positions.has(key)) {
	        			positions.remove(key);
	        			setStringSetting(USER_SETTINGS_tLastVideoPositionNew, positions.toString());
	        		} 

	        		// The stored t is passed on so re-keying does not make the bookmark look newly
	        		// updated.
	        		setLastVideoPosition(entry.getLong("p"), HelperMethods.getExpisodeId(key), entry.getLong("t"));
	        		// kept in positions too, so the next write of positions does not drop it again
	        		positions.put(HelperMethods.getExpisodeId(key), entry);
	        	}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	}
	
    /**
     * Turns upper-case day and year letters into the lower-case SimpleDateFormat letters, e.g.
     * "DD/MM/YYYY" becomes "dd/MM/yyyy"; "MM" is left as is.
     */
    public String dateFormatForCode(String df) {
    	String _df = df.replace("DD","dd");
    	_df = _df.replace("YY","yy");
    	return _df.replace("YY","yy");
    }
    
    /**
     * l is read as epoch milliseconds and formatted with the default locale.
     */
    public String toDateTimeStringFormat(long l, String format) {
    	SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat(format);
    	return simpleDateFormat1.format(l);
    }
    
	public void setStringSetting(String name, String innerValue) {
		SharedPreferences.Editor userSettingsEditor = mUserSettings.edit();
		userSettingsEditor.putString(name, innerValue);
		// commit writes synchronously; each setter uses its own editor, so each call is one
		// separate write.
		userSettingsEditor.commit();
	}
	
	public void setIntSetting(String name, int innerValue) {
		SharedPreferences.Editor userSettingsEditor = mUserSettings.edit();
		userSettingsEditor.putInt(name, innerValue);
		userSettingsEditor.commit();
	}
	
	public void setBooleanSetting(String name, Boolean innerValue) {
		SharedPreferences.Editor userSettingsEditor = mUserSettings.edit();
		userSettingsEditor.putBoolean(name, innerValue);
		userSettingsEditor.commit();
	}
	
	public void setFloatSetting(String name, float innerValue) {
		SharedPreferences.Editor userSettingsEditor = mUserSettings.edit();
		userSettingsEditor.putFloat(name, innerValue);
		userSettingsEditor.commit();
	}
	
	public void setLongSetting(String name, long innerValue) {
		SharedPreferences.Editor userSettingsEditor = mUserSettings.edit();
		userSettingsEditor.putLong(name, innerValue);
		userSettingsEditor.commit();
	}
	
	/**
	 * An absent key yields an empty object; a stored empty string or unparsable text yields null,
	 * which callers must expect.
	 */
	JSONObject getJSONObject(String name) {
		String _s = "{}";
		String s = mUserSettings.getString(name, _s);
		if(s.length() > 0) {
			try {
				JSONObject json_data = new JSONObject(s);
				return json_data;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null when the key is missing or the stored text cannot be parsed;
	 * getLastVideoPosition parses the returned text as an object.
	 */
	String getJSONSetting(String name, String key) {
		String _s = "{}";
		String s = mUserSettings.getString(name, _s);
		if(s.length() > 0) {
			try {
				JSONObject json_data = new JSONObject(s);
				if(json_data.has(key)) {
					return json_data.getString(key);
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Stores {"p": l, "t": t} under name in the JSON object held at settingName and saves the
	 * whole object.
	 */
	void saveJSONSetting(String settingName, String name, long l, long t) {
		String s = mUserSettings.getString(settingName, "{}");
		JSONObject json = null;
		if(s.length() > 0) 
			try {
				json = new JSONObject(s);
			} catch (JSONException e1) {
				// Unparsable stored text is replaced by an empty object, so the save drops every
				// earlier entry in that setting.
				e1.printStackTrace();
				try {
					json = new JSONObject("{}");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		else {
			try {
				json = new JSONObject("{}");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			if(json.has(name)) json.remove(name);
			JSONObject _json = new JSONObject();
			_json.put("p", l);
			_json.put("t", t);
			json.put(name, _json);
			setStringSetting(settingName, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the same object the bookmark methods use, or null if its stored text cannot be
	 * parsed.
	 */
	public JSONObject getBookmarkJSON() {
		return getJSONObject(USER_SETTINGS_tLastVideoPositionNew);
	}
	
	/**
	 * json must be a JSON array of objects with "id", "position" and "t"; any JSONException stops
	 * the merge, but bookmarks already written stay saved.
	 */
	public void updateBookmarksFromJSON(String json, JSONArray episodes, JSONArray videos, JSONArray shows) {
		if(json.length() > 0) {
			try {
				JSONObject localbookmarks = getJSONObject(USER_SETTINGS_tLastVideoPositionNew);
				
				JSONArray remotebookmarks = new JSONArray(json);
				
				for(int i = 0; i < remotebookmarks.length(); i++) {
					JSONObject remoteBookmark = remotebookmarks.getJSONObject(i);
					String remoteId = remoteBookmark.getString("id");
					Boolean found = false;
					@SuppressWarnings("unchecked")
					Iterator<String> localKeys = localbookmarks.keys();
					while (localKeys.hasNext()) {
						String localKey = localKeys.next();
						// Local names are compared by episode id, so several local names can match
						// one remote id.
						if(HelperMethods.getExpisodeId(localKey).equals(remoteId)) {
							JSONObject localBookmark = localbookmarks.getJSONObject(localKey);
							long local_t = localBookmark.getLong("t");
							// The remote t is converted with
							// HelperMethods.convertToDateTimeLongFromCloudStorage before it is
							// compared with the local t.
							long remote_t = HelperMethods.convertToDateTimeLongFromCloudStorage(remoteBookmark.getLong("t") + "");
							if(remote_t > local_t) {
								// The remote position is scaled by 1000 before storing, e.g. 90
								// becomes 90000, and keeps the remote time so a later merge
								// compares against it.
								setLastVideoPosition(remoteBookmark.getLong("position") * 1000,  localKey, remote_t);
							}
							// Set even when the local bookmark is newer, so an older remote entry
							// never reaches the catalog searches below.
							found = true;
						}
					}
					// With no local match, the catalogs are searched in turn: episodes, then each
					// show's "episodes" array, then videos.
					if(!found) {
						for(int epi = 0; epi < episodes.length(); epi++) {
							String name = episodes.getJSONObject(epi).getString("id");
							if(HelperMethods.getExpisodeId(name).equals(remoteId)) {
								// Every match is written, but all matches share the remote id as
								// episode id, so they land on one key and the last write wins.
								setLastVideoPosition(remoteBookmark.getLong("position") * 1000, name, HelperMethods.convertToDateTimeLongFromCloudStorage(remoteBookmark.getString("t")));
								found = true;
							}
						}
						if(!found) {
							for(int show = 0; show < shows.length(); show++) {
								JSONArray episodesA = shows.getJSONObject(show).getJSONArray("episodes");
								for(int epi = 0; epi < episodesA.length(); epi++) {
									String name = episodesA.getJSONObject(epi).getString("id");
									if(HelperMethods.getExpisodeId(name).equals(remoteId)) {
										setLastVideoPosition(remoteBookmark.getLong("position") * 1000, name, HelperMethods.convertToDateTimeLongFromCloudStorage(remoteBookmark.getString("t")));
										found = true;
									}
								}
							}
						}
						if(!found) {
							for(int vid = 0; vid < videos.length(); vid++) {
								String name = videos.getJSONObject(vid).getString("id");
								if(HelperMethods.getExpisodeId(name).equals(remoteId)) {
									setLastVideoPosition(remoteBookmark.getLong("position") * 1000, name, HelperMethods.convertToDateTimeLongFromCloudStorage(remoteBookmark.getString("t")));
									found = true;
								}
							}
						}
						
						// A remote id found nowhere is still stored, keyed by the id itself.
						if(!found) {
							String name = remoteBookmark.getString("id");
							setLastVideoPosition(remoteBookmark.getLong("position") * 1000, name, HelperMethods.convertToDateTimeLongFromCloudStorage(remoteBookmark.getString("t")));
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns 0 when there is no bookmark for the id or its entry cannot be read.
	 */
	public long getLastVideoPosition(String id) {
		String s = getJSONSetting(USER_SETTINGS_tLastVideoPositionNew, HelperMethods.getExpisodeId(id));
		
		if(s == null)
			return 0;
		
		try {
			JSONObject _json = new JSONObject(s);
			return _json.getLong("p");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	public void setLastVideoPosition(long currentPosition, String name) {
		saveJSONSetting(USER_SETTINGS_tLastVideoPositionNew, HelperMethods.getExpisodeId(name), currentPosition, System.currentTimeMillis());
	}
	
	public void setLastVideoPosition(long currentPosition, String name, long lastUpdatedLong) {
		saveJSONSetting(USER_SETTINGS_tLastVideoPositionNew, HelperMethods.getExpisodeId(name), currentPosition, lastUpdatedLong);
	}
	
	/**
	 * Writes only when the episode id is present, so removing an unknown id leaves the stored
	 * string untouched.
	 */
	public void removeLastVideoPosition(String id) {
		String s = "{}";
		s = mUserSettings.getString(USER_SETTINGS_tLastVideoPositionNew, s);
		if(s.length() > 0) {
			try {
				JSONObject json_data = new JSONObject(s);
				if(json_data.has(HelperMethods.getExpisodeId(id))) {
					json_data.remove(HelperMethods.getExpisodeId(id));
					setStringSetting(USER_SETTINGS_tLastVideoPositionNew, json_data.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Builds the play history: for each bookmark, the matching catalog episode with the bookmark's
	 * "t" put into it, newest first.
	 */
	public ArrayList<JSONObject> getPlayHistory(JSONArray episodes, JSONArray shows) {
		String s = "{}";
		s = mUserSettings.getString(USER_SETTINGS_tLastVideoPositionNew, s);
		
		ArrayList<JSONObject> _history = new ArrayList<JSONObject>();
		
		try {
			JSONObject history = new JSONObject(s);
			if (history.names() != null) {
				for(int i = 0; i < history.names().length(); i++) {
					Boolean found = false;
					String name = history.names().getString(i);
					
					JSONObject bookmarkJSON = history.getJSONObject(name);
					
					//Episodes
				if(episodes != null) {
						for(int e = 0; e < episodes.length(); e++) {
							JSONObject episode = episodes.getJSONObject(e);
							// The match does not stop the loop, so duplicate episodes in the
							// catalog each get added.
							if(HelperMethods.getExpisodeId(episode.getString("id")).equals(HelperMethods.getExpisodeId(name))) {
								found = true;
								// A bookmark with position 0 sets found but adds nothing, so it is
								// left out and the shows are not searched for it.
								if(bookmarkJSON.getLong("p") > 0) {
									// The episode object from the caller's array is changed in
									// place and added, not copied.
									episode.put("t", bookmarkJSON.getLong("t"));
									_history.add(episode);
								}
							}
						}
					}
					
					//Shows
					if(!found && shows != null) {
						for(int s1 = 0; s1 < shows.length(); s1++) {
							// Once a show has matched, later shows are skipped for this bookmark.
							if(!found) {
								JSONObject  show = shows.getJSONObject(s1);
								for(int e = 0; e < show.getJSONArray("episodes").length(); e++) {
									JSONObject  episode = show.getJSONArray("episodes").getJSONObject(e);
									if(HelperMethods.getExpisodeId(episode.getString("id")).equals(HelperMethods.getExpisodeId(name))) {
										found = true;
										if(bookmarkJSON.getLong("p") > 0) {
											episode.put("t", bookmarkJSON.getLong("t"));
											_history.add(episode);
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Bookmarks matching no episode are left out; after a JSONException the entries gathered
		// so far are still sorted and returned.
		return sortJSONArray(_history, "t");
	}
	
	/**
	 * Returns a new list sorted by KEY_NAME, largest first: t values 5, 9, 7 come back as 9, 7, 5.
	 */
	ArrayList<JSONObject> sortJSONArray(ArrayList<JSONObject> array, String KEY_NAME) {
	    ArrayList<JSONObject> sortedJsonArray = new ArrayList<JSONObject>();
 
	    @SuppressWarnings("unused")
		JSONArray jsonArray = new JSONArray();
	    List<JSONObject> jsonValues = new ArrayList<JSONObject>();
	    for (int i = 0; i < array.size(); i++) 
	        jsonValues.add(array.get(i));
 
	    // Descending order by KEY_NAME
	    Collections.sort( jsonValues, new Comparator<JSONObject>() {
	        @Override
	        public int compare(JSONObject a, JSONObject b) {
	            int valA = 0;
	 
	            try {
	                // Objects without KEY_NAME compare as equal; Collections.sort is stable, so
	                // ties keep their input order.
	                if (a.getLong(KEY_NAME) < b.getLong(KEY_NAME))
	                	valA = 1;
	                else
                	if(a.getLong(KEY_NAME) > b.getLong(KEY_NAME))
                		valA = -1;
	            } catch (JSONException e) {        
	            	e.printStackTrace();            
	            }
	            
	            return valA;
	        }
	    });
	
	    for (int i = 0; i < array.size(); i++) 
	    	sortedJsonArray.add(jsonValues.get(i));
	    
	    return sortedJsonArray;
	}
	
	/**
	 * Defaults to 1 when never set.
	 */
	public long getFeedRefresh() {
		return mUserSettings.getLong(USER_SETTINGS_FeedRefresh, 1);
	}

	public void setFeedRefresh(long feedRefresh) {
		setLongSetting(USER_SETTINGS_FeedRefresh, feedRefresh);
	}
	
	public long getFeedRefreshToMilliseconds() {
		// Converts hours to milliseconds: a setting of 6 gives 6 × 3600000 = 21600000.
		return getFeedRefresh() * 3600000;
	}

	/**
	 * Labels come from string resources; the values are the hour counts as strings.
	 */
	public ArrayList<APGNameValuePair> getFeedRefreshInAPGNameValuePairArrayList() {
		ArrayList<APGNameValuePair> values = new ArrayList<APGNameValuePair>();
		
		values.add(new APGNameValuePair(mContext.getString(R.string.hourly), "1"));
		values.add(new APGNameValuePair(mContext.getString(R.string.hourly2), "2"));
		values.add(new APGNameValuePair(mContext.getString(R.string.hourly3), "3"));
		values.add(new APGNameValuePair(mContext.getString(R.string.hourly6), "6"));
		values.add(new APGNameValuePair(mContext.getString(R.string.hourly12), "12"));
		values.add(new APGNameValuePair(mContext.getString(R.string.hourly24), "24"));
		
		return values;
	}
	
	/**
	 * The default is "episodenumber_releasedate", or "none" when HelperMethods.isTV reports a TV;
	 * a stored value overrides both.
	 */
	public String getEpisodeTitle() {
		String val = "episodenumber_releasedate";
		
		if(HelperMethods.isTV(mContext))
			val = "none";
		
		return mUserSettings.getString(USER_SETTINGS_EpisodeTitle, val);
	}
	
	public void setEpisodeTitle(String title) {
		setStringSetting(USER_SETTINGS_EpisodeTitle, title);
	}
	
	/**
	 * Option codes match the EpisodeTitleIs predicates below: nine options, or eight on a TV where
	 * "full" is left out.
	 */
	public ArrayList<APGNameValuePair> getEpisodeTitleInAPGNameValuePairArrayList() {
		ArrayList<APGNameValuePair> values = new ArrayList<APGNameValuePair>();
		
		values.add(new APGNameValuePair(mContext.getString(R.string.none), "none"));
		values.add(new APGNameValuePair(mContext.getString(R.string.episode), "episode"));
		values.add(new APGNameValuePair(mContext.getString(R.string.episodenumber), "episodenumber"));
		values.add(new APGNameValuePair(mContext.getString(R.string.releasedate), "releasedate"));
		values.add(new APGNameValuePair(mContext.getString(R.string.episode_releasedate), "episode_releasedate"));
		values.add(new APGNameValuePair(mContext.getString(R.string.episodenumber_releasedate), "episodenumber_releasedate"));
		values.add(new APGNameValuePair(mContext.getString(R.string.releasedate_episode), "releasedate_episode"));
		values.add(new APGNameValuePair(mContext.getString(R.string.releasedate_episodenumber), "releasedate_episodenumber"));
		if(!HelperMethods.isTV(mContext))
			values.add(new APGNameValuePair(mContext.getString(R.string.full), "full"));
		
		return values;
	}
	
	public boolean EpisodeTitleIsNone() {
		return getEpisodeTitle().equals("none");
	}

	public boolean EpisodeTitleIsEpisode() {
		return getEpisodeTitle().equals("episode");
	}
	
	public boolean EpisodeTitleIsEpisodeNumber() {
		return getEpisodeTitle().equals("episodenumber");
	}
	
	public boolean EpisodeTitleIsReleaseDate() {
		return getEpisodeTitle().equals("releasedate");
	}
	
	public boolean EpisodeTitleIsEpisodeReleaseDate() {
		return getEpisodeTitle().equals("episode_releasedate");
	}
	
	public boolean EpisodeTitleIsEpisodeNumberReleaseDate() {
		return getEpisodeTitle().equals("episodenumber_releasedate");
	}
	
	public boolean EpisodeTitleIsReleaseDateEpisode() {
		return getEpisodeTitle().equals("releasedate_episode");
	}
	
	public boolean EpisodeTitleIsReleaseDateEpisodeNumber() {
		return getEpisodeTitle().equals("releasedate_episodenumber");
	}
	
	public boolean EpisodeTitleIsFull() {
		return getEpisodeTitle().equals("full");
	}
	
	/**
	 * Defaults to 8 when never set.
	 */
	public long getMinUID() {
		return mUserSettings.getLong(USER_SETTINGS_MinUID, 8);
	}

	public void setMinUID(long minUID) {
		setLongSetting(USER_SETTINGS_MinUID, minUID);
	}
	
	public long getMinPWD() {
		return mUserSettings.getLong(USER_SETTINGS_MinPWD, 8);
	}

	public void setMinPWD(long minPWD) {
		setLongSetting(USER_SETTINGS_MinPWD, minPWD);
	}
	
	public long getUpgradeNotificationFreq() {
		return mUserSettings.getLong(USER_SETTINGS_UpgradeNotificationFreq, 259200);
	}

	public void setUpgradeNotificationFreq(long upgradeNotificationFreq) {
		setLongSetting(USER_SETTINGS_UpgradeNotificationFreq, upgradeNotificationFreq);
	}
	
	public long getLastUpgradeNotification() {
		return mUserSettings.getLong(USER_SETTINGS_LastUpgradeNotificationFreq, 0);
	}

	/**
	 * Records the current time in milliseconds, which displayUpgradeNotification compares against.
	 */
	public void setLastUpgradeNotification() {
		setLongSetting(USER_SETTINGS_LastUpgradeNotificationFreq, System.currentTimeMillis());
	}
	
	/**
	 * Before setLastUpgradeNotification is first called the last time is 0, so the difference is
	 * the whole current epoch time; Math.abs also counts a stored time later than now.
	 */
	public boolean displayUpgradeNotification() {
		// The frequency, default 259200, is passed through
		// HelperMethods.convertToDateTimeLongFromCloudStorage as a string before the comparison.
		if( Math.abs(getLastUpgradeNotification() - System.currentTimeMillis()) > HelperMethods.convertToDateTimeLongFromCloudStorage(getUpgradeNotificationFreq() + ""))
			return true;
		else
			return false;
	}
}
