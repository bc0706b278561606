/*
 * Holds the project currently being worked on, shared through one lazily created instance. The
 * nested holder class is initialised on the first getInstance call, and class initialisation
 * guarantees the instance is built once.
 */
package pl.renranor.arcadia.drafter.global;

import pl.renranor.arcadia.drafter.model.Project;

public class ActiveProjectSingleton
{
    //singleton instance
    private static class SingletonHolder
    {
        private static final ActiveProjectSingleton instance = new ActiveProjectSingleton();
    }

    public static ActiveProjectSingleton getInstance()
    {
        return ActiveProjectSingleton.SingletonHolder.instance;
    }
    //end singleton patter

    //fields
    private Project activeProject;

    //getters/setters
    public Project getProject()
    {
        if (this.activeProject == null)
            return null;

        return activeProject;
    }
    public void setProject(Project activeProject)
    {
        // No check is made, so passing null clears the active project.
        this.activeProject = activeProject;
    }

    //ctor
    private ActiveProjectSingleton()
    { }
}
