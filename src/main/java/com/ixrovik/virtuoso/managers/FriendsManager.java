package com.ixrovik.virtuoso.managers;

import android.os.Handler;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.listeners.ResponseListener;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link FriendsManager}
 * The service class to manage communication with controller about friends and the devices shared
 * with them
 */
public class FriendsManager extends BaseService implements ResponseListener {

    private static final String TAG = FriendsManager.class.getSimpleName();
    private static FriendsManager instance = null;

    /** The friends, filled by 291. */
    private ArrayList<PPFriendsInfoModel> friends = null;
    /** The three section separators followed by the friends, rebuilt on each 291 success. */
    private ArrayList<PPFriendsInfoModel> friendsList = null;
    /** The user found by the last e-mail lookup (295). */
    private PPFriendsInfoModel searchedUser = null;
    /** My devices chosen for sharing with the current friend. */
    private ArrayList<PPDeviceInfoModel> selectedDevices = null;
    private int currentFriendshipId = 0;

    /**
     * Creates a new {@link FriendsManager} instance with response callback
     */
    private FriendsManager() {

        this.initModels();
    }

    public static FriendsManager getInstance() {
        synchronized (FriendsManager.class) {
            if (instance == null) {
                instance = new FriendsManager();
            }
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    /**
     * Stops the service and drops its models; the next getInstance starts a new one
     */
    public static void clear() {
        synchronized (FriendsManager.class) {
            if (instance != null) {
                instance.stop();
                instance = null;
            }
        }
    }

    /**
     * Start the service and creates the model arrays
     */
    private void initModels() {

        this.start(this);
        friends = new ArrayList<PPFriendsInfoModel>();
        friendsList = new ArrayList<PPFriendsInfoModel>();
        searchedUser = new PPFriendsInfoModel();
        selectedDevices = new ArrayList<PPDeviceInfoModel>();
    }

    @Override
    public void onSuccess(int what, int arg1, int arg2, Object obj, String tag) {

        if (what == 291) {
            // The list object stays the same, so adapters holding it see the new friends.
            friendsList.clear();
            friendsList.add(new PPFriendsInfoModel(0));
            friendsList.add(new PPFriendsInfoModel(1));
            friendsList.add(new PPFriendsInfoModel(2));
            friendsList.addAll(friends);
        }
        dispatchResult(what, arg1, arg2, obj, tag);
    }

    @Override
    public void onFailure(int what, int arg1, int arg2, Object obj, String tag) {

        dispatchResult(what, arg1, arg2, obj, tag);
    }

    /**
     * Request the friends
     *
     * @param keyTag  a string of custom id for the handler
     * @param devices "true" to get the devices shared within each friendship too
     */
    public void requestFriends(final String keyTag, final String devices) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("devices", devices);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendGet(291, jsonObj, friends);
    }

    /**
     * Invites users to be friends
     *
     * @param keyTag a string of custom id for the handler
     * @param emails the e-mail addresses to invite
     */
    public void addFriends(final String keyTag, final List<String> emails) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("emails", emails);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendPost(290, jsonObj);
    }

    /**
     * Updates a friendship: the devices shared with the friend, or the mute flags of the friend's
     * devices
     *
     * @param keyTag     a string of custom id for the handler
     * @param friendship {friendshipId, friendObj: {friend: {...}}}
     */
    public void requestUpdateFriendship(final String keyTag, JSONObject friendship) {

        try {
            // Adds the tag to the caller's own JSON object, which changes it.
            friendship.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendPut(292, friendship);
    }

    /**
     * Blocks or unblocks a friend
     *
     * @param keyTag       a string of custom id for the handler
     * @param friendshipId the friendship
     * @param blocked      true to block
     */
    public void blockFriend(final String keyTag, final int friendshipId, final boolean blocked) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("friendshipId", friendshipId);
            jsonObj.put("blocked", blocked);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendPut(296, jsonObj);
    }

    /**
     * Ends a friendship
     *
     * @param keyTag       a string of custom id for the handler
     * @param friendshipId the friendship
     */
    public void deleteFriendship(final String keyTag, final int friendshipId) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("friendshipId", friendshipId);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.remove(293, jsonObj);
    }

    /**
     * Stops sharing one of my devices with a friend
     *
     * @param keyTag       a string of custom id for the handler
     * @param friendshipId the friendship
     * @param deviceId     the device
     */
    public void deleteSharedDevice(final String keyTag, final int friendshipId, final String deviceId) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("friendshipId", friendshipId);
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.remove(294, jsonObj);
    }

    /**
     * Looks a registered user up by e-mail
     *
     * @param keyTag a string of custom id for the handler
     * @param email  the e-mail address
     */
    public void requestUserByEmail(final String keyTag, final String email) {

        JSONObject jsonObj = new JSONObject();

        // A new model per lookup, like the call center request.
        searchedUser = new PPFriendsInfoModel();

        try {
            jsonObj.put("email", email);
            jsonObj.put("TAG", keyTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendGet(295, jsonObj, searchedUser);
    }

    public List<PPFriendsInfoModel> getFriends() {

        return friends;
    }

    /**
     * Gets the friends headed by the three section separators
     *
     * @return the live list
     */
    public List<PPFriendsInfoModel> getFriendsList() {

        return friendsList;
    }

    public List<PPFriendsInfoModel> getBlockedFriends() {

        List<PPFriendsInfoModel> blocked = new ArrayList<PPFriendsInfoModel>();
        for (PPFriendsInfoModel friend : friends) {
            if (friend.isBlocked()) {
                blocked.add(friend);
            }
        }
        return blocked;
    }

    public boolean hasBlockedFriends() {

        return !getBlockedFriends().isEmpty();
    }

    public int getFriendsCount() {

        return friends.size();
    }

    /**
     * Gets a friend by friendship
     *
     * @param friendshipId the friendship
     * @return the friend, or null
     */
    public PPFriendsInfoModel getFriend(final int friendshipId) {

        for (PPFriendsInfoModel friend : friends) {
            if (friend.getFriendshipID() == friendshipId) {
                return friend;
            }
        }
        return null;
    }

    /**
     * Gets a friend by e-mail address
     *
     * @param email the e-mail address
     * @return the friend, or null
     */
    public PPFriendsInfoModel getFriendByEmail(final String email) {

        for (PPFriendsInfoModel friend : friends) {
            if (friend.getEmail() != null && friend.getEmail().equalsIgnoreCase(email)) {
                return friend;
            }
        }
        return null;
    }

    public void setCurrentFriendshipId(final int friendshipId) {

        this.currentFriendshipId = friendshipId;
    }

    public PPFriendsInfoModel getCurrentFriend() {

        return getFriend(currentFriendshipId);
    }

    public PPFriendsInfoModel getSearchedUser() {

        return searchedUser;
    }

    /**
     * Gets my devices chosen for sharing
     *
     * @return the live list
     */
    public List<PPDeviceInfoModel> getSelectedDevices() {

        return selectedDevices;
    }

    public void addSharedDevice(PPDeviceInfoModel device) {

        if (!selectedDevices.contains(device)) {
            selectedDevices.add(device);
        }
    }

    public void removeSharedDevice(PPDeviceInfoModel device) {

        selectedDevices.remove(device);
    }

    public void clearSelectedDevices() {

        selectedDevices.clear();
    }

    /**
     * Starts a new choice of devices to share
     */
    public void refresh() {

        selectedDevices.clear();
    }

    /************************************************
     * Other names the callers use for the methods above
     ***********************************************/

    public void addHandler(Handler handler, String tag) { registerHandler(handler, tag); }

    public void removeHandler(String tag) { unregisterHandler(tag); }

    public void requestFriendsList(String tag, String devices) { requestFriends(tag, devices); }

    public void requestAddFriends(String tag, List<String> emails) { addFriends(tag, emails); }

    public void updateFriendship(String tag, JSONObject friendship) { requestUpdateFriendship(tag, friendship); }

    public void updateFriend(String tag, JSONObject friendship) { requestUpdateFriendship(tag, friendship); }

    public void requestUpdateFriendship(String tag, int friendshipId, boolean blocked) { blockFriend(tag, friendshipId, blocked); }

    public void deleteFriend(String tag, int friendshipId) { deleteFriendship(tag, friendshipId); }

    public PPFriendsInfoModel findFriendByEmail(String email) { return getFriendByEmail(email); }

    public PPFriendsInfoModel getFriendInfo(String email) { return getFriendByEmail(email); }

    public PPFriendsInfoModel getSelectedFriend() { return getCurrentFriend(); }

    public void setSelectedFriendshipId(int friendshipId) { setCurrentFriendshipId(friendshipId); }

    public void clearSharedDevices() { clearSelectedDevices(); }
}
