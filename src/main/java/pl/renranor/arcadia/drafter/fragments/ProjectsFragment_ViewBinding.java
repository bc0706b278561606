package pl.renranor.arcadia.drafter.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import pl.renranor.arcadia.drafter.R;

/**
 * Found by ButterKnife.bind through its name; sets the projects grid of ProjectsFragment.
 */
public class ProjectsFragment_ViewBinding implements Unbinder {
  private ProjectsFragment target;

  public ProjectsFragment_ViewBinding(ProjectsFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.projects_recview, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ProjectsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
