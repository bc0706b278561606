/*
 * Holds a ProjectManager and a BluetoothState across configuration changes.
 * setRetainInstance(true) keeps this fragment instance alive while its activity is re-created, so
 * whatever the activity stores through the setters can be read back through the getters
 * afterwards.
 */
package pl.renranor.arcadia.drafter.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import pl.renranor.arcadia.drafter.bluetooth.BluetoothState;
import pl.renranor.arcadia.drafter.managers.ProjectManager;

public class RetainedFragment extends Fragment {
  private ProjectManager projectManager;
  private BluetoothState bluetoothState;

  @Override public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
  }

  public ProjectManager getProjectManager() {
    return projectManager;
  }
  public void setProjectManager(final ProjectManager projectManager) {
    this.projectManager = projectManager;
  }

  public BluetoothState getFullBluetoothState() {
    return bluetoothState;
  }
  public void setFullBluetoothState(final BluetoothState bluetoothState) {
    this.bluetoothState = bluetoothState;
  }
}
