package pl.renranor.arcadia.drafter.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.global.interfaces.HasFilePath;
import pl.renranor.arcadia.drafter.global.interfaces.HasFullSizePhoto;
import pl.renranor.arcadia.drafter.global.interfaces.HasThumbnail;
import pl.renranor.arcadia.drafter.global.interfaces.HasUniqueId;
import pl.renranor.arcadia.drafter.global.interfaces.Nameable;
import pl.renranor.arcadia.drafter.interaction.UserAction;
import pl.renranor.arcadia.drafter.json.BitmapDeserializer;
import pl.renranor.arcadia.drafter.json.BitmapSerializer;
import pl.renranor.arcadia.drafter.json.UriDeserializer;
import pl.renranor.arcadia.drafter.json.UriSerializer;
import pl.renranor.arcadia.drafter.json.UserActionDeserializer;
import pl.renranor.arcadia.drafter.utility.CollectionUtil;
import pl.renranor.arcadia.drafter.utility.FileUtil;
import pl.renranor.arcadia.drafter.utility.ProjectFileUtil;

import timber.log.Timber;

/**
 * Class representing a project
 */
public class Project
implements HasFilePath, HasFullSizePhoto, HasThumbnail, HasUniqueId,Nameable {

    /**
     * List of rooms in this project
     */
    @SerializedName("levels")
    private final List<Room> rooms;

    /**
     * Current room index
     * One of the rooms is set as active
     * If this value is equal to -1, it means there are no active room
     */
    @SerializedName("iActiveLevel")
    private int iActiveRoom = -1;

    /**
     * Id of a new room to be added
     */
    @SerializedName("newLevelId")
    private int newRoomId = 1;

    /**
     * Base name for room names
     */
    @SerializedName("levelBaseName")
    private final String baseRoomName;

    /**
     * Unique id of the project
     */
    private final UUID id;

    /**
     * Filepath where this project should be stored/loaded
     */
    private String filePath;

    private String photoName;

    private Uri photoPath;

    private Bitmap thumbnail;

    /**
     * Name of this project
     */
    private String name;

    /**
     * Standard constructor of a Project, needs the context
     * to retrieve the base project name; the project number is appended
     * to it and the given number of default rooms is created
     */
    public Project(Context context, String baseLevelName, int numberStartRoom, int iRoom) {

        // numberStartRoom is used only in the project name. iRoom is the number of default rooms
        // created.
        this.rooms = new ArrayList<>();

        // equals relies on this id alone.
        this.id = UUID.randomUUID();

        this.baseRoomName = baseLevelName;

        this.name = context.getString(R.string.base_project_name) + " " + numberStartRoom;

        //Creating default levels
        this.addDefaultRooms(iRoom);

        // When no rooms are created, iActiveRoom stays -1 (no active room).
        if(iRoom > 0)
            this.iActiveRoom = 0;
    }

    /**
     * File filePath tells where from to read project
     */
    public static Project newInstance(File projectFile) {

        //Reading entire json data
        String projectData = FileUtil.readFile(projectFile);

        // An empty or unreadable file gives null, just as malformed JSON does below.
        if (projectData == null || projectData.isEmpty()) return null;

        Timber.i("Read json #chars = %d", projectData.length());

        // These deserializers must match the serializers in exportToJson. UserAction only needs
        // one on the reading side.
        Gson gson = new GsonBuilder()
            .registerTypeAdapter(Bitmap.class, new BitmapDeserializer())
            .registerTypeAdapter(Uri.class, new UriDeserializer())
            .registerTypeAdapter(UserAction.class, new UserActionDeserializer())
            .create();

        try {
            // Project has no no-argument constructor, so Gson builds it without running
            // constructors or field initializers. Keys missing from the JSON leave fields null, 0
            // or false, e.g. iActiveRoom 0 instead of -1, and rooms possibly null. Keys follow the
            // SerializedName names (levels, iActiveLevel, newLevelId, levelBaseName), so renaming
            // them breaks existing files.
            return gson.fromJson(projectData, Project.class);
        } catch (JsonSyntaxException ex) {
            Timber.e(ex, "Parsing project failed");
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null || getClass() != obj.getClass()) return false;

        Project o = (Project)obj;

        // Identity is the UUID alone; name and rooms are ignored.
        return this.id.equals(o.id);
    }

    @Override
    public String toString() {

        // rooms can be null only on a Gson-loaded project whose JSON lacks levels.
        if(this.rooms == null) {

            return String.format(Locale.US, "<Project: \"%s\", null rooms>", this.getName());
        } else {

            return String.format(Locale.US, "<Project: \"%s\", #rooms = %d>",
                this.getName(), this.rooms.size());
        }
    }

    @Override
    public String getFilePath() {

        // The path is returned even when it is null or the file is missing; only a warning is
        // logged.
        if(this.filePath == null || !new File(this.filePath).exists()) {

            Timber.w("Failed to get file path for project: %s", this);
        }

        return this.filePath;
    }

    @Override
    public String getFullSizePhotoName() {
        return photoName;
    }

    @Override
    public void setFullSizePhotoName(String photoName) {
        this.photoName = photoName;
    }

    @Override
    public Uri getFullSizePhotoPath() {
        return photoPath;
    }

    @Override
    public void setFullSizePhotoPath(Uri photoUri) {
        this.photoPath = photoUri;
    }

    @Override
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    @Override
    public void setThumbnail(Bitmap bitmap) {
        this.thumbnail = bitmap;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public List<Room> getRooms() {
        return rooms;
    }

    /**
     * Gets the current room
     * @return Current room or null if room list is null or the index is out of range
     */
    public Room  getActiveRoom() {

        // Returns null when no room is active (-1) or the index is past the end.
        if (this.rooms == null) return null;

        //Checking active room index value range
        if (this.iActiveRoom >= 0 && this.iActiveRoom < this.rooms.size())
            return this.rooms.get(this.iActiveRoom);
        else {
            Timber.w("Active room is null");
            return null;
        }
    }

    public int getiActiveRoom() {
        return iActiveRoom;
    }

    public Room addRoom() {

        // Appends one room named from baseRoomName and newRoomId. The active index is left
        // untouched.
        addDefaultRooms(1);
        return CollectionUtil.getLast(rooms);
    }

    public void addRoom(int position, Room room) {

        rooms.add(position, room);

        // Inserting at or before the active index shifts the active room right, so the same room
        // stays active, e.g. active 2, insert at 1 -> active 3.
        if(this.iActiveRoom != -1 && position <= this.iActiveRoom) {

            this.iActiveRoom++;

            Timber.i("Incremented the active project = %d", this.iActiveRoom);
        }
    }

    /**
     * Adds room of given name
     */
    private void addRoom(String name) {

        Room newRoom = new Room(name);
        this.rooms.add(newRoom);
    }

    /**
     * Adds default name rooms
     */
    private void addDefaultRooms(int numberOfRooms) {

        Timber.i("Adding def #rooms = %d, starting id = %d",
            numberOfRooms, this.newRoomId);

        // newRoomId only grows, so names are not reused after a removal. With id 3, this gives
        // baseRoomName followed by " 3", and the next id is 4.
        for (int i = 0; i < numberOfRooms; ++i) {

            this.addRoom(String.format(Locale.US, "%s %d", this.baseRoomName,
                this.newRoomId));
            this.newRoomId++;
        }
    }

    public boolean removeRoom(int index) {

        //Trivial guard
        if (index < 0 || index >= this.rooms.size()) return false;

        this.rooms.remove(index);

        // When the active room is removed and none remain, a fresh default room is added so this
        // path never leaves the list empty. Room 0 then becomes active.
        if (index == this.iActiveRoom) {

            Timber.w("Removed the active room");

            //iActiveRoom no longer valid
            if (this.rooms.isEmpty()) {

                //The last room has been removed, adding a new one
                this.addRoom();
            }

            //Falling back to the first room
            this.setActiveRoom(0);
        } else {

            //The removed room was before the active one, so the iActiveRoom must be fixed
            if (this.iActiveRoom != -1 && index <= this.iActiveRoom) {

                // This is reached only when index < iActiveRoom, since equality is handled above,
                // e.g. active 3, remove 1 -> active 2. With no active room (-1) nothing changes.
                this.iActiveRoom--;
                Timber.i("Decremented the active room = %d", this.iActiveRoom);
            }
        }

        return true;
    }

    /**
     * Changes the active room index
     * @param newActiveIndex New active room index
     */
    public void setActiveRoom(int newActiveIndex) {

        //0 <= index <= rooms.size()

        if (newActiveIndex >= 0 && newActiveIndex <= this.rooms.size())
            this.iActiveRoom = newActiveIndex;
        else
            Timber.e("Bad active room index = %d", newActiveIndex);
    }

    /**
     * Refreshes all element properties for all rooms in this project
     */
    public void refreshElementProperties() {

        if(this.rooms == null || this.rooms.isEmpty()) return;

        for (Room room : this.rooms)
            room.refreshElementProperties();

        Timber.i("Refreshed element properties for #rooms = %d", this.rooms.size());
    }

    public File refreshProjectFile(Context context) {

        File projectFile = ProjectFileUtil.getProjectFile(this.id, context);

        // When the file is null, the previous filePath is kept.
        if (projectFile != null) this.filePath = projectFile.getAbsolutePath();
        else Timber.e("Failed to refresh file path, file is null");

        return projectFile;
    }

    /**
     * Represents this project object in a json format
     */
    public synchronized String exportToJson() {

        // synchronized makes concurrent exports of the same project run one at a time.
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Object map keys are written as key/value arrays instead of through toString.
        gsonBuilder.enableComplexMapKeySerialization();

        Gson gson = gsonBuilder
            .registerTypeAdapter(Bitmap.class, new BitmapSerializer())
            .registerTypeAdapter(Uri.class, new UriSerializer())
            .create();

        return gson.toJson(this);
    }
}
