// Stand-in for the cloud server: friends (290-296). A user invites others by e-mail (registered or
// not yet), finds registered users by e-mail, accepts an invitation by inviting back, blocks, deletes,
// and shares own devices with a friend in chosen modes; the friend may mute them.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FriendApi
{
    /** A friendship between the inviter and the invitee, known by e-mail until that e-mail registers. */
    public static class Friendship
    {
        public final int id;
        public final User inviter;
        public final String inviteeEmail;
        /** True once the invitee has invited the inviter back. */
        public boolean accepted;
        /** Per side (0 inviter, 1 invitee): whether it blocked the other. */
        public final boolean[] blocked = new boolean[2];
        /** Per side: its own devices shared with the other, device id to modes ("HOME,AWAY"). */
        public final List<Map<String, String>> shares = List.of(new LinkedHashMap<>(), new LinkedHashMap<>());
        /** Per side: the other's devices it muted. */
        public final List<Set<String>> muted = List.of(new HashSet<>(), new HashSet<>());

        Friendship(int id, User inviter, String inviteeEmail)
        {
            this.id = id;
            this.inviter = inviter;
            this.inviteeEmail = inviteeEmail;
        }
    }

    public final List<Friendship> friendships = new ArrayList<>();

    private final CloudServer s;
    private int lastId = 0;

    public FriendApi(CloudServer s)
    {
        this.s = s;
        s.totals.put("friends", this::count);
        s.route("POST", "friends", this::addFriends);
        s.route("GET", "friends", this::friends);
        s.route("PUT", "friends", this::updateFriendship);
        s.route("DELETE", "friends", this::deleteFriendship);
        s.route("DELETE", "sharedDevices", this::deleteSharedDevice);
        s.route("GET", "userByEmail", this::userByEmail);
        s.route("PUT", "blockFriend", this::blockFriend);
    }

    /** a invited b and b accepted (tests set up friends with it); shares there are a's (0) and b's (1). */
    public synchronized Friendship befriend(User a, User b)
    {
        Friendship f = new Friendship(++lastId, a, b.email);
        f.accepted = true;
        friendships.add(f);
        return f;
    }

    private User userByEmail(String email)
    {
        for (User u : s.users)
        {
            if (email != null && email.equalsIgnoreCase(u.email))
            {
                return u;
            }
        }
        return null;
    }

    /** 0 if u invited, 1 if u was invited, -1 if u is not in the friendship. */
    private static int side(Friendship f, User u)
    {
        return f.inviter == u ? 0 : u.email != null && u.email.equalsIgnoreCase(f.inviteeEmail) ? 1 : -1;
    }

    /** The other side, or null for an invitee not registered yet. */
    private User other(Friendship f, int side)
    {
        return side == 0 ? userByEmail(f.inviteeEmail) : f.inviter;
    }

    private synchronized int count(User u)
    {
        int n = 0;
        for (Friendship f : friendships)
        {
            n += side(f, u) >= 0 ? 1 : 0;
        }
        return n;
    }

    private Friendship find(User u, int id)
    {
        for (Friendship f : friendships)
        {
            if (f.id == id && side(f, u) >= 0)
            {
                return f;
            }
        }
        throw new ApiError(8, "Unknown friendship");
    }

    private static JSONObject user(User u, String email)
    {
        return u == null ? new JSONObject().fluentPut("id", 0).fluentPut("email", email).fluentPut("emailVerified", false)
                : new JSONObject().fluentPut("id", u.id).fluentPut("firstName", u.firstName).fluentPut("lastName", u.lastName)
                        .fluentPut("email", u.email).fluentPut("emailVerified", false);
    }

    private static boolean inMode(String events, String mode)
    {
        for (String event : events.split(","))
        {
            if (event.trim().equalsIgnoreCase(mode))
            {
                return true;
            }
        }
        return false;
    }

    /** The devices owner shares in this friendship side: id, desc, type, events, currentlyShared (owner's mode among them), mute. */
    private JSONArray devices(User owner, Map<String, String> shares, Set<String> muted)
    {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> share : shares.entrySet())
        {
            // A device its owner has deleted is no longer listed.
            JSONObject known = owner == null ? null : s.devices.deviceOf(owner, share.getKey());
            if (known == null)
            {
                continue;
            }
            JSONObject device = new JSONObject().fluentPut("id", share.getKey()).fluentPut("desc", known.getString("desc"))
                    .fluentPut("type", known.getIntValue("type")).fluentPut("events", share.getValue())
                    .fluentPut("currentlyShared", inMode(share.getValue(), owner.mode))
                    .fluentPut("mute", muted.contains(share.getKey()));
            list.add(device);
        }
        return list;
    }

    /** 290: invites each e-mail; inviting back the one who invited accepts, other existing friendships stay as they are. */
    private synchronized Object addFriends(Call c)
    {
        User u = c.user();
        JSONArray emails = c.params.getJSONArray("emails");
        if (emails == null || emails.isEmpty())
        {
            throw new ApiError(3, "E-mail addresses needed");
        }
        for (int i = 0; i < emails.size(); i++)
        {
            String email = emails.getString(i).trim();
            if (email.equalsIgnoreCase(u.email))
            {
                continue;
            }
            Friendship existing = null;
            for (Friendship f : friendships)
            {
                int side = side(f, u);
                User other = side < 0 ? null : other(f, side);
                if ((side == 0 && email.equalsIgnoreCase(f.inviteeEmail)) || (side == 1 && other != null && email.equalsIgnoreCase(other.email)))
                {
                    existing = f;
                }
            }
            if (existing == null)
            {
                friendships.add(new Friendship(++lastId, u, email));
            } else if (side(existing, u) == 1)
            {
                existing.accepted = true;
            }
        }
        return new JSONObject();
    }

    /** 291: the user's friendships; with devices=false, without the shared devices. */
    private synchronized Object friends(Call c)
    {
        User u = c.user();
        boolean withDevices = !"false".equals(c.params.getString("devices"));
        JSONArray list = new JSONArray();
        for (Friendship f : friendships)
        {
            int side = side(f, u);
            if (side < 0)
            {
                continue;
            }
            User other = other(f, side);
            JSONObject friend = new JSONObject().fluentPut("friendshipId", f.id).fluentPut("blocked", f.blocked[side])
                    .fluentPut("accepted", f.accepted).fluentPut("user", user(other, f.inviteeEmail));
            // Nothing is shared either way while one side blocks the other.
            if (withDevices && !f.blocked[0] && !f.blocked[1])
            {
                friend.put("ownDevices", devices(u, f.shares.get(side), f.muted.get(1 - side)));
                friend.put("friendDevices", devices(other, f.shares.get(1 - side), f.muted.get(side)));
            }
            list.add(friend);
        }
        return new JSONObject().fluentPut("friends", list);
    }

    /** 292: friendObj.friend: blocked; ownDevices [{id, events}] shared in those modes (none: no longer shared); friendDevices [{id, mute}]. */
    private synchronized Object updateFriendship(Call c)
    {
        User u = c.user();
        Friendship f = find(u, c.params.getIntValue("friendshipId"));
        int side = side(f, u);
        JSONObject friendObj = c.params.getJSONObject("friendObj");
        JSONObject friend = friendObj != null ? friendObj.getJSONObject("friend") : null;
        if (friend == null)
        {
            throw new ApiError(3, "friendObj.friend needed");
        }
        JSONArray own = friend.getJSONArray("ownDevices");
        for (int i = 0; own != null && i < own.size(); i++)
        {
            if (s.devices.deviceOf(u, own.getJSONObject(i).getString("id")) == null)
            {
                throw new ApiError(9, "Unknown device " + own.getJSONObject(i).getString("id"));
            }
        }
        if (friend.containsKey("blocked"))
        {
            f.blocked[side] = friend.getBooleanValue("blocked");
        }
        for (int i = 0; own != null && i < own.size(); i++)
        {
            String id = own.getJSONObject(i).getString("id");
            String events = own.getJSONObject(i).getString("events");
            if (events == null || events.isEmpty())
            {
                f.shares.get(side).remove(id);
            } else
            {
                f.shares.get(side).put(id, events);
            }
        }
        JSONArray theirs = friend.getJSONArray("friendDevices");
        for (int i = 0; theirs != null && i < theirs.size(); i++)
        {
            String id = theirs.getJSONObject(i).getString("id");
            if (theirs.getJSONObject(i).getBooleanValue("mute"))
            {
                f.muted.get(side).add(id);
            } else
            {
                f.muted.get(side).remove(id);
            }
        }
        return new JSONObject();
    }

    /** 293: the friendship ends for both sides. */
    private synchronized Object deleteFriendship(Call c)
    {
        friendships.remove(find(c.user(), c.params.getIntValue("friendshipId")));
        return new JSONObject();
    }

    /** 294: one of the user's devices is no longer shared with the friend. */
    private synchronized Object deleteSharedDevice(Call c)
    {
        User u = c.user();
        Friendship f = find(u, c.params.getIntValue("friendshipId"));
        f.shares.get(side(f, u)).remove(c.params.getString("deviceId"));
        return new JSONObject();
    }

    /** 295: a registered user by e-mail. */
    private synchronized Object userByEmail(Call c)
    {
        c.user();
        User found = userByEmail(c.params.getString("email"));
        if (found == null)
        {
            throw new ApiError(6, "Unknown user");
        }
        return new JSONObject().fluentPut("user", user(found, found.email));
    }

    /** 296: the user blocks or unblocks the friend. */
    private synchronized Object blockFriend(Call c)
    {
        User u = c.user();
        Friendship f = find(u, c.params.getIntValue("friendshipId"));
        f.blocked[side(f, u)] = c.params.getBooleanValue("blocked");
        return new JSONObject();
    }
}
