package pl.renranor.arcadia.drafter.utility;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.model.Project;
import pl.renranor.arcadia.drafter.model.Room;

import timber.log.Timber;

/**
 * Utility class for doing operations on project's and rooms' files.
 */
public class ProjectFileUtil {

	private ProjectFileUtil() {
		// empty private constructor
	}

	// OPERATION METHODS --------------------------------------------------------------------------

	/**
	 * Returns a file with a given UUID as a name from projects directory.
	 * This method has two cases:
	 * <ul>
	 * 	<li>projects directory does not contain project: create a new file in the projects directory and return that file
	 * 	<li>projects directory contains project: load that file, check if it is a file and return the file
	 * </ul>
	 * If a file could not be returned (for whatever reason) null is returned.
	 *
	 * @param projectId UUID of a project
	 * @return the project file or null if the file could not be returned
	 */
	public static File getProjectFile(UUID projectId, Context context) {
		// Without the projects directory no path can be built, so the caller gets null.
		File projectsDir = FileUtil.getAppDirectory(Constants.AppDirectory.Projects, context, false);
		if (projectsDir == null) {
			return null;
		}

		File projectFile;
		String projectFileExtension = context.getString(R.string.project_file_extension);
		// The extension resource is appended straight after the UUID with no separator, giving
		// <projectsDir>/<uuid><extension>.
		String projectFilePath = projectsDir.getAbsolutePath() + File.separator + projectId.toString() + projectFileExtension;
		projectFile = new File(projectFilePath);

		// does the file exist? if so check if it is a file, otherwise try to create one
		if (!projectFile.exists()) {
			if (!FileUtil.createFile(projectFile)) {
				Timber.e("Failed to create a project file");
				return null;
			} else {
				return projectFile;
			}
		} else {
			Timber.i("Project file already exists = %s", projectFile.getAbsolutePath());
			// An existing entry that is a directory is neither replaced nor deleted; the caller
			// just gets null.
			if (!projectFile.isFile()) {
				Timber.e("Project file is not a file");
				return null;
			} else {
				return projectFile;
			}
		}
	}

	/**
	 * Saves a given project as a text file (JSON).
	 * File to which the project will be saved is obtained via the project's method {@link Project#refreshProjectFile(Context)}.
	 *
	 * @return true if project was successfully saved, false otherwise
	 */
	public static synchronized  boolean saveProjectFile(Project project, Context context) {
		// get the file and check if it is valid
		File projectFile = project.refreshProjectFile(context);
		// File.canWrite is also false when the file does not exist, so a file that could not be
		// created ends the save here.
		if (!projectFile.canWrite()) {
			Timber.e("Failed to save project, cannot write on project file");
			return false;
		}

		// export the model to a JSON string
		Timber.i("Saving project file, exporting to json");
		String exportedProjectString = project.exportToJson();
		// Returning before the write leaves any earlier contents of the project file untouched
		// when the export is empty.
		if (exportedProjectString.isEmpty()) {
			Timber.e("Failed to save project, model string is empty");
			return false;
		}

		Timber.i("Saving project: %s to: %s (model #bytes = %d)", project, projectFile.getAbsolutePath(), exportedProjectString.length());
		Timber.v("Project JSON: %s", exportedProjectString);

		// write the model as a text file (JSON)
		return FileUtil.writeToFile(projectFile, exportedProjectString, true);
	}

	/**
	 * Retrieves a readable project file path made of the last four elements of the project file path.
	 *
	 * @param projectFile  project file object
	 * @return readable project file path, or an empty String "" if project file path is invalid
	 */
	public static String getReadableProjectPath(File projectFile) {
		final String pathSeparator = File.separator;
		String projectFilePathStr = projectFile.getPath();
		// String.split takes a regex; the Android separator "/" has no special meaning in one. A
		// leading "/" yields an empty first element, e.g. "/a/b/c" splits to ["", "a", "b", "c"].
		String[] splitPath = projectFilePathStr.split(pathSeparator);

		if (splitPath.length < 4) {
			Timber.e("Bad file path for readable transformation");
			return "";
		}

		StringBuilder sb = new StringBuilder();
		// Example: "/storage/emulated/0/App/projects/x.proj" splits into 7 elements; indices 3 to
		// 6 give "0/App/projects/x.proj". For "/a/b/c" the empty first element makes the result
		// "/a/b/c".
		for (int i = splitPath.length-4; i >= 0 && i < splitPath.length; i++) {
			sb.append(splitPath[i]);
			// The separator goes only between elements, so the result never ends with one.
			if (i != splitPath.length - 1) {
				sb.append(pathSeparator);
			}
		}

		return sb.toString();
	}

	/**
	 * Retrieves a readable dir path made of the last three elements of the dir path.
	 *
	 * @param dir  dir file object
	 * @return readable dir path, or an empty String "" if dir path is invalid
	 */
	public static String getReadableDirPath(File dir) {
		final String pathSeparator = File.separator;
		String dirFilePathStr = dir.getPath();
		// String.split drops trailing empty strings, so "/a/b/" and "/a/b" give the same elements.
		String[] splitPath = dirFilePathStr.split(pathSeparator);

		if (splitPath.length < 3) {
			Timber.e("Bad dir path for readable transformation");
			return "";
		}

		StringBuilder sb = new StringBuilder();
		// Example: "/storage/emulated/0/App/projects" splits into 6 elements; the last three give
		// "0/App/projects".
		for (int i = splitPath.length-3; i >= 0 && i < splitPath.length; i++) { // taking the last three elems of path
			sb.append(splitPath[i]);
			if (i != splitPath.length - 1) {
				sb.append(pathSeparator);
			}
		}

		return sb.toString();
	}

    /**
     * Given a list of project objects writes their exported JSON to new project files in the target app directory.
     *
     * @param dir  app directory to which shared projects will be written
     * @param projects  list of projects to share
     * @return  list of shared file names
     */
    public static List<String> shareProjectsToDir(List<Project> projects, Context context, Constants.AppDirectory dir) {
        List<String> sharedProjectFileNames = new ArrayList<>();
        File projectFile;

        for (Project project : projects) {
            projectFile = new File(project.getFilePath());

            // The file only has to exist; the data written below comes from exportToJson, not from
            // the file's contents.
            if (!projectFile.exists()) {
                Timber.e("Project file does not exist, skipping");
                continue;
            }

            // The timestamp has one-second resolution, so two projects with the same name shared
            // within one second get the same name.
            String projectFileName = getSharedProjectFileName(project, context);
            try {
                // With overwrite set, an existing media entry matching the name is deleted before
                // the new one is inserted.
                Uri fileUri = ScopedStorageUtil.createNewProjectFile(context, dir, projectFileName, true);
                try (FileOutputStream out = (FileOutputStream) context.getContentResolver().openOutputStream(fileUri)) {
                    out.write(project.exportToJson().getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                // The name is recorded only after the write succeeds. It lacks the ".proj" suffix
                // that createNewProjectFile adds to the display name.
                sharedProjectFileNames.add(projectFileName);
            } catch (Exception e) {
                // A failure skips only this project; the loop goes on with the rest.
                Timber.e("Failed to copy the file with name: %s", projectFileName + ": " + e.getMessage());
            }
       }

       return sharedProjectFileNames;
    }

	/**
	 * Given a list of project objects copies their project file to the target directory.
	 *
	 * @param projects  list of projects to share
	 * @return  list of successfully copied files
	 */
	public static List<File> shareProjectsToDir(List<Project> projects, File targetDir, Context context) {
		List<File> sharedProjectFiles = new ArrayList<>();
		File projectFile;
		File copiedFile;

		for (Project project : projects) {
			projectFile = new File(project.getFilePath());

			if (!projectFile.exists()) {
				Timber.e("Project file does not exist, skipping");
				continue;
			}

			String projectFileName = getSharedProjectFileName(project, context);

			// A null result means the copy failed and the project is left out of the returned
			// list.
			copiedFile = FileUtil.copyFile(projectFile, projectFileName, targetDir);
			if (copiedFile != null) {
                sharedProjectFiles.add(copiedFile);

                // The copy is listed even if it is missing afterwards; only the media scan is
                // skipped.
                if (copiedFile.exists()) {
                    // Scanning registers the copied file with the media store so other apps can
                    // see it.
                    MediaScannerConnection.scanFile(context, new String[]{copiedFile.getAbsolutePath()}, null, null);
                } else {
                    Timber.e("File was copied but it does not exist: %s", copiedFile.getAbsolutePath());
                }

            } else {
				Timber.e("Failed to copy the file with name: %s", projectFileName);
			}
		}

		return sharedProjectFiles;
	}

	/**
	 * Returns project file name in a user friendly form: the project name followed by the current date.
	 *
	 * @return project file name used to share project
	 */
	private static String getSharedProjectFileName(Project project, Context context) {
		// No separator is inserted between the name and the yyyy-MM-dd_HH-mm-ss timestamp.
		return project.getName() + StringUtil.getCurrentDateAsText(context);
	}

	/**
	 * Removes all files associated with a given model.
	 * An error is issued to log if the project argument is null.
	 *
	 * @param project  project which files will be deleted
	 */
	public static void removeProjectFiles(Project project) {
		// A null project is logged and ignored rather than thrown.
		if (project == null) {
			Timber.e("Cannot remove a null project");
			return;
		} else {
			Timber.w("Removing files of project: %s", project);
		}

		// removing the project file
		if (project.getFilePath() == null) {
			Timber.w("Project %s has no associated file path (probably it has not been saved yet)", project);
		} else {
            File projectFile = new File(project.getFilePath());
			// A failed delete is not logged here, and removal goes on with the photos.
			if (FileUtil.deleteFile(projectFile)) {
				Timber.i("Deleted project file: %s -> %s", project, projectFile.getAbsolutePath());
			}
		}

		// removing model photos
        Uri photoUri = project.getFullSizePhotoPath();
		if (photoUri != null) {
			File photoFile = new File(photoUri.getPath());
			if (FileUtil.deleteFile(photoFile)) {
				Timber.i("Deleted project photo: %s -> %s", project, photoFile.getAbsolutePath());
			}
		} else {
		    // model does not have an attached photo, this is a common case
		    Timber.i("Skipping empty project photo");
        }

		// removing rooms photos
        List<Room> rooms = project.getRooms();
		// Null rooms means there are no room files to remove.
		if (rooms != null) {
            for (Room room : rooms) {
                Timber.i("Removing files for #rooms = %d", project.getRooms().size());
				removeRoomFiles(room);
			}
		}
	}

	/**
	 * Removes all files associated with a given room.
	 * An error is issued to log if the room argument is null.
	 *
	 * @param room  room which files will be deleted
	 */
	public static void removeRoomFiles(Room room) {
		// A null room is logged and ignored rather than thrown.
		if (room == null) {
			Timber.e("Cannot remove a null room");
			return;
		} else {
			Timber.w("Removing files of the room: %s", room);
		}

		// removing room photos
        Uri photoUri = room.getFullSizePhotoPath();
		if (photoUri != null) {
			File photoFile = new File(photoUri.getPath());
			if (FileUtil.deleteFile(photoFile)) {
				Timber.i("Deleted room photo: %s -> %s", room, photoFile.getAbsolutePath());
			}
		} else {
            // room does not have an attached photo, this is a common case
            Timber.i("Skipping empty room photo");
		}
	}

}
