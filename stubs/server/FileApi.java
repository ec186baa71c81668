// Stand-in for the cloud server: the files (videos and pictures) of a location. Pictures a device
// uploads (210), videos the camera uploads to the device-io host as a thumbnail (800) and chunks
// (801), motion events that name them (700); pages of files (211), the oldest file (226), the
// favourite and viewed attributes (215), delete (216), and the bytes at
// /espapi/cloud/json/files/<tempKey>/<id>[?thumbnail=true].
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class FileApi
{
    /** The storage each user has, in bytes. */
    public long totalSpace = 1024L * 1024L * 1024L;

    /** A stored file. type 1 is a video, 2 a picture. */
    private static class StoredFile
    {
        int id;
        User owner;
        String deviceId;
        int type;
        String ext;
        long creationTime;
        int duration;
        boolean favourite;
        boolean viewed;
        boolean incomplete;
        /** Deleted files stay until recovered (212, 217). */
        boolean deleted;
        byte[] thumbnail;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
    }

    private final CloudServer s;
    private final List<StoredFile> files = new ArrayList<>();
    /** The key the file URLs of each user carry. */
    private final Map<User, String> keys = new HashMap<>();
    private int lastId = 0;

    public FileApi(CloudServer s)
    {
        this.s = s;
        s.route("POST", "files", this::uploadPicture);
        s.route("GET", "files", this::list);
        s.route("GET", "oldestFiles", this::oldest);
        s.route("PUT", "files", this::setAttribute);
        s.route("DELETE", "files", this::delete);
        s.route("GET", "deletedFiles", this::listDeleted);
        s.route("PUT", "deletedFiles", this::recover);
        s.route("POST", "deviceio/file", this::upload);
        s.route("POST", "deviceio/event", this::event);
        s.totals.put("files", u -> count(u));
    }

    private synchronized int count(User u)
    {
        return filesOf(u).size();
    }

    private List<StoredFile> filesOf(User u)
    {
        List<StoredFile> list = new ArrayList<>();
        for (StoredFile f : files)
        {
            if (f.owner == u && !f.deleted)
            {
                list.add(f);
            }
        }
        return list;
    }

    /** The file with this id of u (of anyone when u is null). */
    private StoredFile file(User u, String fileId)
    {
        for (StoredFile f : files)
        {
            if ((u == null || f.owner == u) && String.valueOf(f.id).equals(fileId))
            {
                return f;
            }
        }
        throw new ApiError(6, "No such file " + fileId);
    }

    private StoredFile store(User u, String deviceId, int type, String ext)
    {
        StoredFile f = new StoredFile();
        f.id = ++lastId;
        f.owner = u;
        f.deviceId = deviceId;
        f.type = type;
        f.ext = ext;
        f.creationTime = System.currentTimeMillis();
        files.add(f);
        return f;
    }

    /** A file of u that a device recorded at creationTime (type 1 a video, 2 a picture); its id. */
    public synchronized int add(User u, String deviceId, int type, String ext, byte[] content, long creationTime)
    {
        StoredFile f = store(u, deviceId, type, ext);
        f.content.writeBytes(content);
        f.creationTime = creationTime;
        return f.id;
    }

    /** u's file id becomes a favourite. */
    public synchronized void star(User u, int id)
    {
        file(u, String.valueOf(id)).favourite = true;
    }

    /** Whether u's file id is a favourite, viewed, deleted: "fvd" with '-' for each one that is not. */
    public synchronized String flags(User u, int id)
    {
        StoredFile f = file(u, String.valueOf(id));
        return (f.favourite ? "f" : "-") + (f.viewed ? "v" : "-") + (f.deleted ? "d" : "-");
    }

    /** 210: a picture a device took; it is its own thumbnail. */
    private synchronized Object uploadPicture(Call c)
    {
        User u = c.user();
        StoredFile f = store(u, c.params.getString("deviceId"), 2, "jpg");
        f.content.writeBytes(c.body);
        f.thumbnail = c.body;
        return new JSONObject().fluentPut("fileRef", f.id);
    }

    /**
     * 800: the thumbnail of a video that is still being recorded (a new, incomplete video);
     * 801: a chunk of a video, added to the video fileId names (or newFileId, the one 800 made),
     * or a new video when neither names one.
     */
    private synchronized Object upload(Call c)
    {
        User u = c.user();
        JSONObject p = c.params;
        String deviceId = p.getString("deviceId") != null ? p.getString("deviceId") : p.getString("proxyId");
        StoredFile f;
        if (p.containsKey("fileId") || p.containsKey("newFileId"))
        {
            int target = p.getIntValue("fileId") != 0 ? p.getIntValue("fileId") : p.getIntValue("newFileId");
            f = null;
            for (StoredFile stored : filesOf(u))
            {
                if (stored.id == target)
                {
                    f = stored;
                }
            }
            if (f == null)
            {
                f = store(u, deviceId, 1, p.getString("ext"));
            }
            f.content.writeBytes(c.body);
            f.incomplete = p.getBooleanValue("incomplete");
        }
        else
        {
            f = store(u, deviceId, 1, p.getString("ext"));
            if (p.getBooleanValue("thumbnail"))
            {
                f.thumbnail = c.body;
            }
            f.incomplete = true;
        }
        f.duration = p.getIntValue("duration");
        return new JSONObject().fluentPut("fileRef", f.id);
    }

    /** 700: a camera saw motion; the event names the file (fileRef) it recorded, which must be stored. */
    private synchronized Object event(Call c)
    {
        User u = c.user();
        String fileRef = null;
        JSONArray params = c.params.getJSONArray("params");
        for (int i = 0; params != null && i < params.size(); i++)
        {
            JSONObject param = params.getJSONObject(i);
            if ("fileRef".equals(param.getString("name")))
            {
                fileRef = param.getString("value");
            }
            else if (param.containsKey("fileRef"))
            {
                fileRef = param.getString("fileRef");
            }
        }
        if (fileRef != null && !fileRef.isEmpty() && !fileRef.equals("0"))
        {
            file(u, fileRef);
        }
        return new JSONObject();
    }

    /** 211: a page of the user's files (or of the friend userId names), sorted as asked. */
    private synchronized Object list(Call c)
    {
        User u = c.user();
        User owner = u;
        String userId = c.params.getString("userId");
        if (userId != null)
        {
            owner = null;
            for (User other : s.users)
            {
                if (String.valueOf(other.id).equals(userId))
                {
                    owner = other;
                }
            }
            if (owner == null)
            {
                throw new ApiError(3, "No such user " + userId);
            }
        }
        List<StoredFile> list = filesOf(owner);
        list.sort(order(c.params.getString("sortBy")));
        if ("desc".equalsIgnoreCase(c.params.getString("sortOrder")))
        {
            Collections.reverse(list);
        }
        int offset = c.params.getIntValue("offset");
        int pageSize = c.params.containsKey("pageSize") ? c.params.getIntValue("pageSize") : list.size();
        List<StoredFile> page = list.subList(Math.min(offset, list.size()), Math.min(offset + pageSize, list.size()));
        return reply(u, owner, page).fluentPut("offset", offset);
    }

    /** 226: the oldest of the user's files. */
    private synchronized Object oldest(Call c)
    {
        User u = c.user();
        List<StoredFile> list = filesOf(u);
        list.sort(order(c.params.getString("sortBy")));
        return reply(u, u, list.isEmpty() ? list : list.subList(0, 1));
    }

    private static Comparator<StoredFile> order(String sortBy)
    {
        if ("size".equals(sortBy))
        {
            return Comparator.comparingInt((StoredFile f) -> f.content.size()).thenComparingInt(f -> f.id);
        }
        if ("duration".equals(sortBy))
        {
            return Comparator.comparingInt((StoredFile f) -> f.duration).thenComparingInt(f -> f.id);
        }
        return Comparator.comparingLong((StoredFile f) -> f.creationTime).thenComparingInt(f -> f.id);
    }

    /** The files with the key of their URLs and the storage space of owner. */
    private JSONObject reply(User u, User owner, List<StoredFile> page)
    {
        String key = keys.get(u);
        if (key == null)
        {
            key = UUID.randomUUID().toString().replace("-", "");
            keys.put(u, key);
        }
        long used = 0;
        for (StoredFile f : filesOf(owner))
        {
            used += f.content.size();
        }
        // With the offset as digits ("+0000"), which both the own and the friends' file lists parse
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray list = new JSONArray();
        for (StoredFile f : page)
        {
            // The file's bytes are served under the key that listed it
            s.route("GET", "espapi/cloud/json/files/" + key + "/" + f.id, this::download);
            JSONObject device = new JSONObject().fluentPut("id", f.deviceId).fluentPut("desc", f.deviceId);
            JSONObject known = s.devices.deviceOf(f.owner, f.deviceId);
            if (known != null)
            {
                device.fluentPut("desc", known.getString("desc")).fluentPut("type", known.getIntValue("type"));
            }
            list.add(new JSONObject().fluentPut("id", String.valueOf(f.id))
                    .fluentPut("name", (f.type == 2 ? "picture-" : "video-") + f.id + "." + f.ext)
                    .fluentPut("type", f.type)
                    .fluentPut("creationDate", date.format(new Date(f.creationTime)))
                    .fluentPut("creationTime", f.creationTime)
                    .fluentPut("duration", String.valueOf(f.duration))
                    .fluentPut("size", f.content.size())
                    .fluentPut("shared", owner == u ? 0 : 1)
                    .fluentPut("publicAccess", false)
                    .fluentPut("rotate", 0)
                    .fluentPut("favourite", f.favourite)
                    .fluentPut("incomplete", f.incomplete)
                    .fluentPut("thumbnail", f.thumbnail != null)
                    .fluentPut("viewed", f.viewed)
                    .fluentPut("device", device));
        }
        return new JSONObject().fluentPut("tempKey", key)
                .fluentPut("totalFilesSpace", String.valueOf(totalSpace))
                .fluentPut("usedFilesSpace", String.valueOf(used))
                .fluentPut("files", list);
    }

    /** The bytes of a file (its thumbnail with ?thumbnail=true, when it has one). */
    private synchronized Object download(Call c)
    {
        String[] parts = c.path.split("/");
        String key = parts[parts.length - 2];
        String id = parts[parts.length - 1];
        for (StoredFile f : files)
        {
            if (String.valueOf(f.id).equals(id) && keys.containsValue(key))
            {
                if ("true".equals(c.params.getString("thumbnail")) && f.thumbnail != null)
                {
                    return f.thumbnail;
                }
                return f.content.toByteArray();
            }
        }
        throw new ApiError(6, "No such file " + id);
    }

    /** 215: action 5 sets the favourite attribute, 6 the viewed one (of an own file or a friend's). */
    private synchronized Object setAttribute(Call c)
    {
        c.user();
        StoredFile f = file(null, c.params.getString("fileId"));
        boolean value = c.params.getBooleanValue("value");
        int action = c.params.getIntValue("action");
        if (action == 5)
        {
            f.favourite = value;
        }
        else if (action == 6)
        {
            f.viewed = value;
        }
        else
        {
            throw new ApiError(3, "Unknown file attribute " + action);
        }
        return new JSONObject();
    }

    /** 216: deletes a file; an empty fileId deletes every file that is not a favourite. */
    private synchronized Object delete(Call c)
    {
        User u = c.user();
        String fileId = c.params.getString("fileId");
        if (fileId == null || fileId.isEmpty())
        {
            for (StoredFile f : filesOf(u))
            {
                if (!f.favourite)
                {
                    f.deleted = true;
                }
            }
        }
        else
        {
            file(u, fileId).deleted = true;
        }
        return new JSONObject();
    }

    /** 212: the user's deleted files, newest first, a page at a time. */
    private synchronized Object listDeleted(Call c)
    {
        User u = c.user();
        List<StoredFile> list = new ArrayList<>();
        for (StoredFile f : files)
        {
            if (f.owner == u && f.deleted)
            {
                list.add(0, f);
            }
        }
        int offset = c.params.getIntValue("offset");
        int pageSize = c.params.containsKey("pageSize") ? c.params.getIntValue("pageSize") : list.size();
        List<StoredFile> page = list.subList(Math.min(offset, list.size()), Math.min(offset + pageSize, list.size()));
        return reply(u, u, page).fluentPut("offset", offset);
    }

    /** 217: a deleted file lists again. */
    private synchronized Object recover(Call c)
    {
        file(c.user(), c.params.getString("fileId")).deleted = false;
        return new JSONObject();
    }
}
