/*
 * Keeps the in-memory list of projects, loads them from project files in the app's projects
 * directory and writes them back, tracks which project is active, and edits projects and their
 * rooms by index. Async loading, saving and file removal hand this manager or a project/room to
 * task classes run on AsyncTask's thread pool. The file loops of loading and saving are serialized
 * by a static semaphore, and the list-changing methods are synchronized on the instance. The
 * active project index and the next new-project id live in default SharedPreferences: they are
 * read at the start of loadAllProjects and written at the start of saveAllProjects. Room
 * operations all act on the active project, and every active-project change is published to
 * ActiveProjectSingleton.
 */
package pl.renranor.arcadia.drafter.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Semaphore;

import pl.renranor.arcadia.drafter.global.ActiveProjectSingleton;
import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.global.LocaleHelper;
import pl.renranor.arcadia.drafter.interaction.RemoveElementAction;
import pl.renranor.arcadia.drafter.interaction.UserAction;
import pl.renranor.arcadia.drafter.managers.tasks.ProjectFileLoaderTask;
import pl.renranor.arcadia.drafter.managers.tasks.ProjectFileRemoverTask;
import pl.renranor.arcadia.drafter.managers.tasks.ProjectsFileSaverTask;
import pl.renranor.arcadia.drafter.managers.tasks.RoomFileRemoverTask;
import pl.renranor.arcadia.drafter.model.CustomObject;
import pl.renranor.arcadia.drafter.model.Door;
import pl.renranor.arcadia.drafter.model.DrawElement;
import pl.renranor.arcadia.drafter.model.Hole;
import pl.renranor.arcadia.drafter.model.Project;
import pl.renranor.arcadia.drafter.model.Room;
import pl.renranor.arcadia.drafter.model.Wall;
import pl.renranor.arcadia.drafter.model.Window;
import pl.renranor.arcadia.drafter.utility.FileUtil;
import pl.renranor.arcadia.drafter.utility.Pair;
import pl.renranor.arcadia.drafter.utility.ProjectFileUtil;

import timber.log.Timber;

/**
 * Most index-based methods validate through isProjectIndexGood or isRoomIndexGood and return null
 * or false on a bad index instead of throwing.
 */
public class ProjectManager {
    /**
     * The listener is only passed on to ProjectFileLoaderTask; nothing in this class calls it
     * directly.
     */
    public interface OnProjectManagerInteractionListener {
        /**
         * Observer interface to notify that projects are loaded
         */
        void onFinishedLoadingProjectsFromFiles();
    }

    /**
     * Static with one permit, so it is shared by every ProjectManager instance: a load loop and a
     * save loop can never walk the files at the same time, even from different managers.
     */
    private static Semaphore mutex = new Semaphore(1);
    private final OnProjectManagerInteractionListener listener;
    /**
     * Position in this list is the project index used everywhere, including iActiveProject, so
     * inserts and removals must shift that index to keep the same project active.
     */
    private List<Project> projects = new ArrayList<>();
    /**
     * Stays false if loading returns early because the projects directory is null.
     */
    private boolean areProjectsLoaded = false;
    private Context appContext;

    public ProjectManager(Context context, OnProjectManagerInteractionListener listener) {
        super();
        this.appContext = context;
        this.listener = listener;
    }

    /**
     * Returns immediately; completion is reported through the listener given to the task, not by
     * this method.
     */
    public void loadAllProjectsAsync() {
        ProjectFileLoaderTask task = new ProjectFileLoaderTask(this, appContext, listener);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tries to load up all the saved project files. If an attempt fails, logs the error to console.
     */
    public synchronized Pair<Integer, Integer> loadAllProjects(String baseDefaultProjectName) {
        // Returns (files seen, projects loaded); for example three matching files, one empty and
        // one that fails to parse, give (3, 1). A null projects directory gives (-1, -1) without
        // publishing an active project.
        Timber.i("Loading all projects");
        // Preferences are read before the list is rebuilt, so the restored active index may exceed
        // the new list size, in which case getActiveProject returns null.
        loadSharedPref();
        projects.clear();

        File projectsDirectory = FileUtil.getAppDirectory(Constants.AppDirectory.Projects, appContext, false);
        if (projectsDirectory == null) {
            Timber.e("Project directory is null");
            return new Pair<>(-1, -1);
        }
        String projectFileExtension = appContext.getString(pl.renranor.arcadia.drafter.R.string.project_file_extension);

        // elem1 counts every matching file, elem2 only files that produced a Project.
        Pair<Integer, Integer> nLoadedProjectsPair = new Pair<>(0, 0); // count total and loaded files

        try {
            mutex.acquire(); // protect saving and loading with a mutex

            Timber.i("Acquired mutex for loading all projects");
            for (File file : FileUtil.getFileListFromDir(projectsDirectory, projectFileExtension)) {
                Timber.d("Loading project from: %s, file length = %d", file.getAbsolutePath(), file.length());
                nLoadedProjectsPair.elem1++;

                // Zero-length files are deleted and skipped, so they count in elem1 but never in
                // elem2.
                if (file.length() == 0) {
                    if (FileUtil.deleteFile(file)) {
                        Timber.w("Cleared empty file");
                    }

                    continue;
                }

                // A null result means the file could not be turned into a project; it is skipped
                // and the loop goes on.
                Project project = Project.newInstance(file);
                if (project == null) {
                    Timber.e("Failed to load project");
                    continue;
                }

                projects.add(project);

                nLoadedProjectsPair.elem2++;
            }
        } catch (InterruptedException e) {
            Timber.e(e);
        } finally {
            mutex.release();
        }

        Timber.i("Loaded #projects = %d", projects.size());

        // Guarantees at least one project after a load, but does not change iActiveProject; the
        // name is passed as addNewProject's default room name.
        if (projects.isEmpty()) {
            Timber.w("Loading single default project");
            addNewProject(baseDefaultProjectName);
        }

        // Published only after the list is complete; may publish null if the stored index is out
        // of range.
        ActiveProjectSingleton.getInstance().setProject(getActiveProject());
        areProjectsLoaded = true;

        return nLoadedProjectsPair;
    }

    /**
     * Only creating and starting the task is synchronized; the save itself runs later on the pool.
     */
    public synchronized void saveAllProjectsAsync() {
        ProjectsFileSaverTask task = new ProjectsFileSaverTask(this, appContext);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Saves all loaded projects to files
     *
     * @return true if all projects successfully saved, otherwise false
     */
    public synchronized boolean saveAllProjects() {
        boolean bAllSuccess = true;

        Timber.i("Saving all #projects = %d", projects.size());
        // Preferences are written even when the list is empty and the method then returns false.
        saveSharedPref();

        if (projects.isEmpty()) {
            return false;
        }

        try {
            mutex.acquire();
            Timber.i("Acquired mutex for saving all projects");
            // A failed save does not stop the loop, so one bad project cannot keep the others from
            // being written; any failure makes the result false.
            for (int i = 0; i < projects.size(); i++) {
                if (!saveProject(i)) {
                    bAllSuccess = false;
                }
            }
        } catch (InterruptedException e) {
            Timber.e(e);
        } finally {
            mutex.release();
        }

        return bAllSuccess;
    }

    /**
     * Calls refreshElementProperties on the project before writing it through ProjectFileUtil; a
     * bad index returns false without touching files.
     */
    public synchronized boolean saveProject(int index) {
        if (!isProjectIndexGood(index)) {
            return false;
        }

        Project project = projects.get(index);

        project.refreshElementProperties();

        Timber.d("Saving project to: %s", project.getFilePath());
        return ProjectFileUtil.saveProjectFile(project, appContext);
    }

    public boolean areProjectsLoaded() {
        return areProjectsLoaded;
    }

    /**
     * An empty list and an out-of-range index are both false but are logged at different levels.
     */
    public boolean isProjectIndexGood(int index) {
        if (projects.isEmpty()) {
            Timber.w("Empty project list queried for project index = %d", index);
            return false;
        }

        if (index < 0 || index >= projects.size()) {
            Timber.e("Bad project index, index = %d, #projects = %d", index, projects.size());
            return false;
        }
        return true;
    }

    /**
     * Room indices are checked only against the active project's rooms; with no active project
     * every index is bad.
     */
    public boolean isRoomIndexGood(int index) {
        Project activeProject = getActiveProject();
        if (activeProject == null) {
            return false;
        }

        if (index < 0 || index >= activeProject.getRooms().size()) {
            Timber.e("Bad room index: index = %d, #rooms = %d", index, activeProject.getRooms().size());
            return false;
        }
        return true;
    }

    public Project getProject(int index) {
        if (!isProjectIndexGood(index)) {
            return null;
        }
        return projects.get(index);
    }

    /**
     * Out-of-range indices are skipped silently, and the result follows the Set's iteration order,
     * not index order.
     */
    public List<Project> getProjects(Set<Integer> indices) {
        List<Project> projectsSelected = new ArrayList<>();
        for (int index : indices) {
            if (!isProjectIndexGood(index)) {
                continue;
            }
            projectsSelected.add(projects.get(index));
        }

        return projectsSelected;
    }

    /**
     * -1 marks "not set"; an index past the end of the list also yields null rather than an
     * exception.
     */
    public Project getActiveProject() {
        Timber.d("Active project queried");
        if (iActiveProject == -1) {
            Timber.w("Active project is not set");
            return null;
        }

        if (!isProjectIndexGood(iActiveProject)) {
            return null;
        }

        return projects.get(iActiveProject);
    }

    /**
     * Returns the field itself, so changes made by a caller change this manager's list and its
     * indices.
     */
    public List<Project> getAllProjects() {
        return projects;
    }

    public int getNProjects() {
        return projects.size();
    }

    /**
     * The active project is fetched again after the room check because getActiveProject can return
     * null.
     */
    public Room getRoom(int indexRoom) {
        if (!isRoomIndexGood(indexRoom)) {
            return null;
        }

        Project activeProject = getActiveProject();
        if (activeProject == null) {
            return null;
        }

        return activeProject.getRooms().get(indexRoom);
    }

    public Room getActiveRoom() {
        Timber.d("Active room queried");
        Project activeProject = getActiveProject();
        if (activeProject == null) {
            return null;
        }

        return activeProject.getActiveRoom();
    }

    /**
     * The index is not validated here, so List.add throws for an index beyond the size. Example:
     * active 2, insert at 1 moves it to 3; insert at 3 leaves it at 2.
     */
    public void add(int index, Project newProject) {
        projects.add(index, newProject);
        if (iActiveProject != -1 && index <= iActiveProject) {
            // keep the same project active after inserting before it
            iActiveProject++;
            Timber.i("Incremented the active project, now = %d", iActiveProject);
        }
    }

    /**
     * Room placement is left to Project.addRoom; false only means there is no active project.
     */
    public boolean add(int index, Room newRoom) {
        Project activeProject = getActiveProject();
        if (activeProject == null) {
            return false;
        }

        activeProject.addRoom(index, newRoom);
        return true;
    }

    /**
     * Next id handed to addNewProject; it is restored from and saved to preferences so ids keep
     * counting across restarts.
     */
    private int newProjectId = 1;


    /**
     * Add a new empty project with a default room in it to projects
     *
     * @param defaultRoomName name for the default room in the new project
     * @return the new project
     */
    public Project addNewProject(String defaultRoomName) {
        // The project gets the current id and the counter advances, so consecutive calls never
        // reuse an id; the new project is appended but not made active.
        Project newProject = new Project(appContext, defaultRoomName, newProjectId, 1);
        projects.add(newProject);
        Timber.i("Added a new default project, id = %d", newProjectId);
        newProjectId++;
        return newProject;
    }

    /**
     * Rejects bad indices before setActiveProject so the singleton is never given a project for an
     * invalid index.
     */
    public boolean handleActiveProjectChange(int indexProject) {
        if (!isProjectIndexGood(indexProject)) {
            return false;
        }
        setActiveProject(indexProject);
        Timber.i("Active project changed to = %d", indexProject);
        return true;
    }

    public boolean handleActiveRoomChange(int indexRoom) {
        if (!isRoomIndexGood(indexRoom)) {
            return false;
        }

        Project activeProject = getActiveProject();
        if (activeProject == null) {
            return false;
        }

        activeProject.setActiveRoom(indexRoom);
        Timber.i("Active room changed to = %d", indexRoom);
        return true;
    }

    public void handleProjectNameChange(int index, String newName) {
        if (!isProjectIndexGood(index)) {
            return;
        }

        projects.get(index).setName(newName);
        Timber.i("Refreshed name: \"%s\" for project: %d", newName, index);
    }

    /**
     * getRoom repeats the index check, so the null branch is only reached if the active project
     * vanishes between the two calls.
     */
    public void handleRoomNameChange(int index, String newName) {
        if (!isRoomIndexGood(index)) {
            return;
        }

        Room room = getRoom(index);
        if (room == null) {
            Timber.e("Bad room for name change");
            return;
        }

        room.setName(newName);
        Timber.i("Refreshed name: \"%s\" for room: %d", newName, index);
    }

    /**
     * -1 means no active project, although loadSharedPref falls back to 0 when no value is stored.
     */
    private int iActiveProject = -1;

    public int getiActiveProject() {
        return iActiveProject;
    }

    /**
     * Every successful change republishes the active project to ActiveProjectSingleton so other
     * holders see the same project.
     */
    private void setActiveProject(int newActiveProject) {
        if (!isProjectIndexGood(newActiveProject)) {
            return;
        }
        iActiveProject = newActiveProject;

        ActiveProjectSingleton.getInstance().setProject(getActiveProject());
    }

    /**
     * Gets base room name for new room in selected locale (must be new language!)
     * names in Locale other than selected by prefs are returned if the new locale name
     * is not yet set in shared prefs
     *
     * @param context app context
     * @return room name for default room
     */
    public static String GetNewProjectBaseName(Context context) {
        // Temporarily switches the Resources configuration to the language stored in preferences,
        // reads the string, then restores the saved locale, so the name follows the chosen
        // language even if the current configuration has not switched yet.
        Resources activityRes = context.getResources();
        Configuration conf = activityRes.getConfiguration();
        Locale savedLocale = conf.locale;
        conf.setLocale(new Locale(LocaleHelper.getAppLanguageLocaleName(
                LocaleHelper.getPrefsLanguage(context))));
        activityRes.updateConfiguration(conf, null); // second arg null means don't change
        String baseRoomName = activityRes.getString(pl.renranor.arcadia.drafter.R.string.base_room_name);
        conf.setLocale(savedLocale);
        // Without this restore the rest of the app would keep reading resources in the temporarily
        // set locale.
        activityRes.updateConfiguration(conf, null); // restore!

        return baseRoomName;
    }

    /**
     * Intended to remove the selected projects from filesystem and projects array and update the active project accordingly
     *
     * @param projectIndices indices of the projects to remove
     * @return whether the active project changed, and whether a new default project was created
     */
    public Pair<Boolean, Boolean> removeSelectedProjects(List<Integer> projectIndices, String baseDefaultProjectName) {
        Timber.i("Removing #projects = %d", projectIndices.size());
        boolean activeChanged = false, containsNewActiveProject = true;
        // The copy leaves the caller's list unordered; sorting descending means removing a higher
        // index never shifts a lower one still to be removed. Example: with four projects,
        // removing [1, 3] removes 3 then 1; in ascending order the second removal would hit the
        // wrong project.
        List<Integer> orderedIndices = new ArrayList<>(projectIndices);
        Collections.sort(orderedIndices, Collections.<Integer>reverseOrder());

        for (int index : orderedIndices) {
            if (!isProjectIndexGood(index)) {
                continue;
            }

            Timber.i("Removing project: %s", projects.get(index));

            // File removal is started asynchronously with the Project object before it leaves the
            // list.
            removeProjectFilesAsync(projects.get(index));
            projects.remove(index);
            // Removing the active project falls back to index 0; if the list is now empty a
            // default project is created, activated and (true, true) returned at once, ending the
            // loop.
            if (index == iActiveProject) {
                Timber.w("Removed the active project");
                if (projects.isEmpty()) {
                    addNewProject(baseDefaultProjectName);
                    setActiveProject(0);
                    return new Pair<>(true, true);
                } else {
                    setActiveProject(0);
                    Timber.i("Set active project to 0");
                    activeChanged = true;
                }
            } else {
                // Equality was handled above, so this only covers projects below the active one;
                // for example active 3 with index 1 removed becomes 2.
                if (iActiveProject != -1 && index <= iActiveProject) {
                    // keep the same project active after removing one before it
                    --iActiveProject;
                    Timber.i("Decremented the active project, new = %d", iActiveProject);
                }
            }
        }

        // Reaching here, the second element is false; only the early return above reports a newly
        // created default project.
        return new Pair<>(activeChanged, !containsNewActiveProject);
    }

    private void removeProjectFilesAsync(Project project) {
        ProjectFileRemoverTask projectFileRemoverTask = new ProjectFileRemoverTask();
        projectFileRemoverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, project);
    }

    /**
     * Removes the selected rooms from filesystem and rooms array for the active project and updates the active room accordingly
     *
     * @param roomIndices indices of the rooms to remove
     * @return whether the active room changed, and whether the last room was removed
     */
    public Pair<Boolean, Boolean> removeSelectedRooms(List<Integer> roomIndices) {
        Timber.i("Removing #rooms = %d", roomIndices.size());
        boolean activeChanged = false, containsNewActiveRoom = false;
        List<Integer> orderedRoomIndices = new ArrayList<>(roomIndices);
        // Same descending order as for projects, so earlier removals don't shift later indices.
        Collections.sort(orderedRoomIndices, Collections.<Integer>reverseOrder());

        Project activeProject = getActiveProject();

        for (int index : orderedRoomIndices) {
            if (activeProject == null || !isRoomIndexGood(index)) {
                continue;
            }

            Timber.i("Removing room: %s", getRoom(index));

            // Room files are queued for deletion before removeRoom runs, and that task is not
            // undone if removeRoom then fails.
            removeRoomFilesAsync(activeProject.getRooms().get(index));
            // Removing the active room marks the active room as changed; if it is the project's
            // only room, a successful removal returns (true, true) straight away.
            if (index == activeProject.getiActiveRoom()) {
                if (activeProject.getRooms().size() == 1) {
                    containsNewActiveRoom = true;
                }
                activeChanged = true;
            }

            if (!activeProject.removeRoom(index)) {
                Timber.e("Failed to remove room: index = %d, #rooms = %d", index, activeProject.getRooms().size());
                continue;
            }

            if (containsNewActiveRoom) {
                return new Pair<>(true, true);
            }
        }

        return new Pair<>(activeChanged, false);
    }

    private void removeRoomFilesAsync(Room room) {
        RoomFileRemoverTask roomFileRemoverTask = new RoomFileRemoverTask();

        roomFileRemoverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, room);
    }

    /**
     * On first run the defaults make project 0 active and start ids at 1.
     */
    private void loadSharedPref() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        iActiveProject = prefs.getInt(Constants.activeProjectPref, 0);
        newProjectId = prefs.getInt(Constants.newProjectIdPref, 1);
        Timber.i("Loaded values from SP, iActive = %d, new id = %d", iActiveProject, newProjectId);
    }

    private void saveSharedPref() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Constants.activeProjectPref, iActiveProject);
        editor.putInt(Constants.newProjectIdPref, newProjectId);
        // apply writes the preferences in the background and does not report failure.
        editor.apply();
        Timber.w("Saved values to SP");
    }

    /**
     * For the given type, walks every room of every project and collects elements that have a
     * non-empty image path, first those in the room's lists and then those held by its remove
     * actions; a type with no case adds nothing.
     */
    public List<DrawElement> getDrawElementsFromProjectsAndActions(Constants.DrawElementType elementType) {
        List<DrawElement> drawElementsList = new ArrayList<>();
        for (Project project : this.getAllProjects()) {
            for (Room room : project.getRooms()) {
                switch (elementType) {
                    case Wall:
                        for (Wall wall : room.getWalls()) {
                            if (!wall.getImgPath().isEmpty()) {
                                drawElementsList.add(wall);
                            }
                        }
                        drawElementsList.addAll(getDrawElementsFromAddActions(room, elementType));
                        break;

                    case Window:
                        for (Window window : room.getWindows()) {
                            if (!window.getImgPath().isEmpty()) {
                                drawElementsList.add(window);
                            }
                        }
                        drawElementsList.addAll(getDrawElementsFromAddActions(room, elementType));
                        break;

                    case Door:
                        for (Door door : room.getDoors()) {
                            if (!door.getImgPath().isEmpty()) {
                                drawElementsList.add(door);
                            }
                        }
                        drawElementsList.addAll(getDrawElementsFromAddActions(room, elementType));
                        break;

                    case Hole:
                        for (Hole hole : room.getHoles()) {
                            if (!hole.getImgPath().isEmpty()) {
                                drawElementsList.add(hole);
                            }
                        }
                        drawElementsList.addAll(getDrawElementsFromAddActions(room, elementType));
                        break;

                    case CustomObject:
                        for (CustomObject customObject : room.getCustomObjects()) {
                            if (!customObject.getImgPath().isEmpty()) {
                                drawElementsList.add(customObject);
                            }
                        }
                        drawElementsList.addAll(getDrawElementsFromAddActions(room, elementType));
                        break;
                }
            }
        }
        return drawElementsList;
    }

    // get DrawElements from the room's RemoveElementActions
    private List<DrawElement> getDrawElementsFromAddActions(Room room, Constants.DrawElementType elementType) {
        List<DrawElement> drawElementsList = new ArrayList<>();
        for (UserAction uAction : room.getDynamicState().actions) {
            if (uAction == null) {
                continue;
            }
            if (uAction.getClassType().equals(Constants.removeElementActionId)) {
                RemoveElementAction rAction = (RemoveElementAction) uAction;
                if (rAction.getDrawElement() != null && rAction.getElementType().equals(elementType)) {
                    DrawElement element = rAction.getDrawElement();
                    if (!element.getImgPath().isEmpty()) {
                        drawElementsList.add(element);
                    }
                }
            }
        }
        return drawElementsList;
    }
}
