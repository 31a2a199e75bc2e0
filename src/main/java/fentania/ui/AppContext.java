/*
 * Holds the open project, its engine, the selected target and a dirty flag, and tells registered
 * listeners about changes. setProject shuts down the previous engine, picks a default selection,
 * clears the dirty flag, then sends projectChanged followed by selectionChanged. Asset and code
 * changes set the dirty flag, but only asset changes notify listeners.
 */
package fentania.ui;

import java.util.ArrayList;
import java.util.List;

import fentania.engine.Engine;
import fentania.model.Project;
import fentania.model.Target;

/**
 * Shared state: the open project, its engine and the selected target, with
 * listeners that are told about changes.
 */
public class AppContext {
   /**
    * Every callback has an empty default body, so an implementation overrides only the events it
    * needs.
    */
   public interface Listener {
      default void projectChanged() {
      }

      default void selectionChanged() {
      }

      default void assetsChanged() {
      }
   }

   private Project project;
   private Engine engine;
   private Target selected;
   /**
    * Set by assetsChanged and codeChanged, and cleared by setProject. setDirty lets a caller set
    * it directly.
    */
   private boolean dirty;
   private final List<Listener> listeners = new ArrayList<Listener>();

   public Project project() {
      return project;
   }

   public Engine engine() {
      return engine;
   }

   public Target selected() {
      return selected;
   }

   public void addListener(Listener l) {
      listeners.add(l);
   }

   /**
    * p must not be null, since its sprites list is read. The old engine is shut down before the
    * new one replaces it.
    */
   public void setProject(Project p, Engine e) {
      if (engine != null) {
         engine.shutdown();
      }
      project = p;
      engine = e;
      // Selects the first sprite, or the stage when the project has no sprites.
      selected = p.sprites.isEmpty() ? p.stage : p.sprites.get(0);
      dirty = false;
      // Each notification loops over a copy of the list, so a listener can add listeners during a
      // callback without disturbing the loop.
      for (Listener l : new ArrayList<Listener>(listeners)) {
         l.projectChanged();
      }
      for (Listener l : new ArrayList<Listener>(listeners)) {
         l.selectionChanged();
      }
   }

   public void select(Target t) {
      // A null target, or re-selecting the current target, changes nothing and notifies nobody.
      if (t == null || t == selected) {
         return;
      }
      selected = t;
      for (Listener l : new ArrayList<Listener>(listeners)) {
         l.selectionChanged();
      }
   }

   public void assetsChanged() {
      dirty = true;
      for (Listener l : new ArrayList<Listener>(listeners)) {
         l.assetsChanged();
      }
   }

   public void codeChanged() {
      // Needs a project to be set first. It bumps the project's code version and notifies no
      // listeners.
      project.codeVersion++;
      dirty = true;
   }

   public boolean isDirty() {
      return dirty;
   }

   public void setDirty(boolean dirty) {
      this.dirty = dirty;
   }
}
