/*
 * Holds a fixed catalog of API snippets, each with a block shape, a plain-language description and
 * a sprite-only flag, plus a map from method names to categories used by categoryOf. Everything is
 * built once, in the static initializer: it sets the static cat field to a category and then calls
 * add or sprite for each snippet of that category, so every entry takes whatever category was
 * current when it was added. Each Entry pulls a method name out of its snippet with a regex, and
 * add files that name in the method map unless the shape or the name rules it out. After the
 * entries, the initializer adds fixed name-to-category pairs and the names of lowercase script
 * starters, so those mappings replace any earlier ones.
 */
package fentania.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Catalog of API snippets, each with a short description in plain language,
 * grouped by category. Also maps method names to the category they belong to.
 */
public final class ApiCatalog {
   private ApiCatalog() {
   }

   /** The categories, with their colours. */
   public enum Category {
      /**
       * Each constant passes a display label and a 0xRRGGBB value. The order of the constants is
       * the order values() returns.
       */
      MOTION("Motion", 0x4A6CD4), LOOKS("Looks", 0x8A55D7), SOUND("Sound", 0xBB42C3),
      PEN("Pen", 0x0E9A6C), DATA("Variables", 0xEE7D16), EVENTS("Events", 0xC88330),
      CONTROL("Control", 0xE1A91A), SENSING("Sensing", 0x2CA5E2), OPERATORS("Operators", 0x5CB712),
      MORE("More Blocks", 0x632D99);

      /**
       * Text shown for the category, which can differ from the constant's name: DATA shows as
       * "Variables" and MORE as "More Blocks".
       */
      public final String label;
      /**
       * Built with java.awt.Color(int), which reads the low 24 bits as red, green and blue and
       * makes the colour fully opaque.
       */
      public final Color color;

      Category(String label, int rgb) {
         this.label = label;
         this.color = new Color(rgb);
      }
   }

   /** The block shape of an entry. */
   public enum Shape {
      /** A script starter. */
      HAT, STACK, C, REPORTER, BOOLEAN, CAP, PLAIN
   }

   /** One entry of the catalog. */
   public static final class Entry {
      /**
       * Copied from the static cat field at the moment add builds the entry.
       */
      public final Category category;
      public final Shape shape;
      /** The text inserted when the entry is chosen. */
      public final String snippet;
      /** What it does, in plain language. */
      public final String description;
      /** True for methods only a sprite has. */
      public final boolean spriteOnly;
      /**
       * Method name found in the snippet, or null when the pattern matches nothing; add uses it to
       * fill the method-to-category map.
       */
      public final String name;

      Entry(Category category, Shape shape, String snippet, String description, boolean spriteOnly) {
         this.category = category;
         this.shape = shape;
         this.snippet = snippet;
         this.description = description;
         this.spriteOnly = spriteOnly;
         // Finds the first identifier followed directly (after optional spaces) by "(".
         // "move(10);" gives "move". In "items.add(\"thing\");" the word "items" is followed by
         // ".", so the match is "add". In "String reply = ask(...)" it is "ask". "a % 10" has no
         // parenthesis, so the name is null.
         Matcher m = Pattern.compile("(?:@)?([A-Za-z_][A-Za-z0-9_]*)\\s*\\(").matcher(snippet);
         // For a script starter the name is the word after "void ", or the annotation's
         // name when an annotation comes first.
         if (shape == Shape.HAT) {
            // The first match wins, whichever comes first in the snippet. "public void
            // whenFlagClicked() {...}" gives "whenFlagClicked", but
            // "@WhenKeyPressed(\"space\")\npublic void spacePressed()" gives "WhenKeyPressed",
            // because the "@" comes before "void".
            Matcher h = Pattern.compile("(?:void\\s+|@)([A-Za-z_][A-Za-z0-9_]*)").matcher(snippet);
            name = h.find() ? h.group(1) : null;
         } else {
            // For C-shaped snippets that start with a Java statement, this yields the keyword: "if
            // (isKeyPressed(...))" gives "if", and add then drops it through isJavaWord.
            name = m.find() ? m.group(1) : null;
         }
      }

      /**
       * Returns the same text as toString: the snippet itself.
       */
      public String label() {
         return snippet;
      }

      @Override
      public String toString() {
         return snippet;
      }
   }

   /**
    * These two fields are declared, and so initialised, before the static block below, which
    * writes to them. If the block were moved above these declarations, they would still be null
    * when it runs.
    */
   private static final List<Entry> ENTRIES = new ArrayList<>();
   private static final Map<String, Category> METHOD_CATEGORY = new HashMap<>();

   /**
    * Category that add stamps onto new entries. Only the static initializer changes it, and it is
    * left at MORE once initialisation is done.
    */
   private static Category cat = Category.MOTION;

   /**
    * Adds an entry that both the stage and sprites can use, with spriteOnly false.
    */
   private static void add(Shape shape, String snippet, String description) {
      add(shape, snippet, description, false);
   }

   /**
    * Same as add, but marks the entry spriteOnly, which entries(category, true) filters out.
    */
   private static void sprite(Shape shape, String snippet, String description) {
      add(shape, snippet, description, true);
   }

   /**
    * Adds an entry and, where its name counts as a method, records the name under the current
    * category.
    */
   private static void add(Shape shape, String snippet, String description, boolean spriteOnly) {
      Entry e = new Entry(cat, shape, snippet, description, spriteOnly);
      ENTRIES.add(e);
      // Only named calls of shapes other than HAT and PLAIN are recorded. putIfAbsent keeps the
      // first category seen for a name, so the two "say" entries leave "say" mapped to LOOKS once.
      // HAT names are mapped later in the static block instead.
      if (e.name != null && shape != Shape.HAT && shape != Shape.PLAIN && !isJavaWord(e.name)) {
         METHOD_CATEGORY.putIfAbsent(e.name, cat);
      }
   }

   /** Keywords that the call pattern would mistake for a method name. */
   private static boolean isJavaWord(String n) {
      // These are the statement keywords that start C-shaped snippets here (if, for, while).
      // Without this check, "if" and the others would be filed under CONTROL.
      return n.equals("if") || n.equals("while") || n.equals("for") || n.equals("switch");
   }

   /** The category a method of the API belongs to, or null if it has none. */
   public static Category categoryOf(String methodName) {
      // Plain map lookup. For example, "add" gives DATA through the "items.add" entry,
      // "whenFlagClicked" gives EVENTS, and "if" or any unmapped name gives null.
      return METHOD_CATEGORY.get(methodName);
   }

   /** All entries, in the order they were added, grouped by category. */
   public static List<Entry> entries() {
      // Read-only view backed by ENTRIES. Since add is private and is called only from the static
      // initializer, the list's contents are fixed once the class is initialised.
      return Collections.unmodifiableList(ENTRIES);
   }

   /** The entries of one category, optionally without the sprite-only ones. */
   public static List<Entry> entries(Category category, boolean excludeSpriteOnly) {
      // Builds a new list on each call by scanning all entries in insertion order. Example:
      // entries(PEN, true) holds only "clearPen();", and entries(MOTION, true) is empty because
      // every motion entry is sprite-only.
      List<Entry> out = new ArrayList<>();
      for (Entry e : ENTRIES) {
         if (e.category == category && !(excludeSpriteOnly && e.spriteOnly)) {
            out.add(e);
         }
      }
      return out;
   }

   static {
      // Each group sets cat before its entries are added. This sequence therefore sets both each
      // entry's category and the order entries() returns.
      cat = Category.MOTION;
      sprite(Shape.STACK, "move(10);", "Move forward in the direction the sprite points.");
      sprite(Shape.STACK, "turnRight(15);", "Turn clockwise by some degrees.");
      sprite(Shape.STACK, "turnLeft(15);", "Turn anticlockwise by some degrees.");
      sprite(Shape.STACK, "pointInDirection(90);", "90 = right, 0 = up, -90 = left, 180 = down.");
      sprite(Shape.STACK, "pointTowards(\"mouse-pointer\");", "Point at the mouse or at another sprite (by name).");
      sprite(Shape.STACK, "goTo(0, 0);", "Jump to an x, y position. The stage goes from x -240..240 and y -180..180.");
      sprite(Shape.STACK, "goTo(\"random position\");", "Go to \"random position\", \"mouse-pointer\" or a sprite's name.");
      sprite(Shape.STACK, "glide(1, 0, 0);", "Glide smoothly to x, y in some seconds.");
      sprite(Shape.STACK, "changeXBy(10);", "Move right (or left with a negative number).");
      sprite(Shape.STACK, "setX(0);", "Set the x position.");
      sprite(Shape.STACK, "changeYBy(10);", "Move up (or down with a negative number).");
      sprite(Shape.STACK, "setY(0);", "Set the y position.");
      sprite(Shape.STACK, "ifOnEdgeBounce();", "Turn around when touching the edge of the stage.");
      sprite(Shape.STACK, "setRotationStyle(\"left-right\");", "\"all around\", \"left-right\" or \"don't rotate\".");
      sprite(Shape.REPORTER, "getX()", "The sprite's x position.");
      sprite(Shape.REPORTER, "getY()", "The sprite's y position.");
      sprite(Shape.REPORTER, "getDirection()", "The direction the sprite points in.");

      cat = Category.LOOKS;
      sprite(Shape.STACK, "say(\"Hello!\", 2);", "Show a speech bubble for some seconds.");
      sprite(Shape.STACK, "say(\"Hello!\");", "Show a speech bubble (say(\"\") removes it).");
      sprite(Shape.STACK, "think(\"Hmm...\", 2);", "Show a thought bubble for some seconds.");
      sprite(Shape.STACK, "think(\"Hmm...\");", "Show a thought bubble.");
      sprite(Shape.STACK, "show();", "Make the sprite visible.");
      sprite(Shape.STACK, "hide();", "Make the sprite invisible.");
      sprite(Shape.STACK, "switchCostumeTo(\"costume2\");", "Switch to a costume by name, or by number (starting at 1).");
      sprite(Shape.STACK, "nextCostume();", "Switch to the next costume.");
      // Backdrop and effect entries in LOOKS use add, not sprite, so they stay in entries(LOOKS,
      // true) while the costume and size entries around them drop out.
      add(Shape.STACK, "switchBackdropTo(\"backdrop1\");", "Switch the stage's backdrop by name or number.");
      add(Shape.STACK, "nextBackdrop();", "Switch to the next backdrop.");
      add(Shape.STACK, "changeEffect(\"color\", 25);", "Change a graphic effect: \"color\", \"brightness\" or \"ghost\".");
      add(Shape.STACK, "setEffect(\"ghost\", 50);", "Set a graphic effect: \"color\", \"brightness\" or \"ghost\".");
      add(Shape.STACK, "clearGraphicEffects();", "Remove all graphic effects.");
      sprite(Shape.STACK, "changeSizeBy(10);", "Grow (or shrink with a negative number), in percent.");
      sprite(Shape.STACK, "setSizeTo(100);", "Set the size in percent (100 = normal).");
      sprite(Shape.STACK, "goToFront();", "Draw this sprite in front of all others.");
      sprite(Shape.STACK, "goBackLayers(1);", "Move behind other sprites.");
      sprite(Shape.REPORTER, "getCostumeNumber()", "The current costume number (starting at 1).");
      sprite(Shape.REPORTER, "getCostumeName()", "The current costume name.");
      add(Shape.REPORTER, "backdropName()", "The current backdrop name.");
      add(Shape.REPORTER, "backdropNumber()", "The current backdrop number.");
      sprite(Shape.REPORTER, "getSize()", "The size in percent.");

      cat = Category.SOUND;
      add(Shape.STACK, "playSound(\"pop\");", "Start playing a sound (see the Sounds tab).");
      add(Shape.STACK, "playSoundUntilDone(\"pop\");", "Play a sound and wait until it ends.");
      add(Shape.STACK, "stopAllSounds();", "Stop all sounds.");
      add(Shape.STACK, "playDrum(1, 0.25);", "Play a drum (1-18) for some beats.");
      add(Shape.STACK, "rest(0.25);", "Wait for some beats.");
      add(Shape.STACK, "playNote(60, 0.5);", "Play a note (60 = middle C) for some beats.");
      add(Shape.STACK, "setInstrument(1);", "Choose a MIDI instrument 1-128 (1 piano, 25 guitar, 41 violin, 74 flute).");
      add(Shape.STACK, "changeVolume(-10);", "Change the volume.");
      add(Shape.STACK, "setVolume(100);", "Set the volume in percent.");
      add(Shape.REPORTER, "volume()", "The volume.");
      add(Shape.STACK, "changeTempo(20);", "Change the tempo (beats per minute).");
      add(Shape.STACK, "setTempo(60);", "Set the tempo (beats per minute).");
      add(Shape.REPORTER, "tempo()", "The tempo.");

      cat = Category.PEN;
      add(Shape.STACK, "clearPen();", "Erase everything drawn with the pen and stamps.");
      sprite(Shape.STACK, "stamp();", "Print a picture of the sprite on the stage.");
      sprite(Shape.STACK, "penDown();", "Start drawing a line as the sprite moves.");
      sprite(Shape.STACK, "penUp();", "Stop drawing.");
      sprite(Shape.STACK, "setPenColor(Color.BLUE);", "Set the pen colour, e.g. Color.RED or new Color(255, 128, 0).");
      sprite(Shape.STACK, "changePenHue(10);", "Shift the pen colour around the rainbow.");
      sprite(Shape.STACK, "setPenHue(0);", "Pen colour as a number: 0 red, 70 green, 130 blue.");
      sprite(Shape.STACK, "changePenSize(1);", "Make the pen thicker.");
      sprite(Shape.STACK, "setPenSize(1);", "Set the pen thickness.");

      cat = Category.DATA;
      // PLAIN entries never reach the method map, whatever name the regex finds. This matters for
      // "void myBlock(int n)" further down, which would otherwise yield "myBlock".
      add(Shape.PLAIN, "int score = 0;", "Make a variable for this sprite only: write it outside any method (a \"field\").");
      add(Shape.PLAIN, "List<String> items = new ArrayList<>();", "Make a list for this sprite only.");
      add(Shape.STACK, "setVariable(\"score\", 0);", "Set a global variable that every sprite can use.");
      add(Shape.STACK, "changeVariable(\"score\", 1);", "Change a global variable by a number.");
      add(Shape.REPORTER, "getVariable(\"score\")", "Read a global variable.");
      add(Shape.REPORTER, "getNumber(\"score\")", "Read a global variable as a number.");
      add(Shape.STACK, "showVariable(\"score\");", "Show a monitor for a global variable on the stage.");
      add(Shape.STACK, "hideVariable(\"score\");", "Hide a variable monitor.");
      add(Shape.STACK, "watch(\"score\", () -> score);", "Show a monitor for any value, e.g. one of your fields.");
      // The list snippets yield "add", "get" and "size" as names, so those method names map to
      // DATA.
      add(Shape.STACK, "items.add(\"thing\");", "Add an item to a list.");
      add(Shape.REPORTER, "items.get(0)", "Item of a list (Java lists start at 0).");
      add(Shape.REPORTER, "items.size()", "Length of a list.");

      cat = Category.EVENTS;
      add(Shape.HAT, "public void whenFlagClicked() {\n    \n}", "Runs when the green flag is clicked.");
      add(Shape.HAT, "public void whenKeyPressed(String key) {\n    if (key.equals(\"space\")) {\n        \n    }\n}", "Runs when any key is pressed. Key names: \"space\", \"up arrow\", \"a\", \"1\", \"enter\"...");
      // Annotation-style starters get the annotation's name, here "WhenKeyPressed". Its capital
      // first letter keeps it out of the loop near the end that maps script starters.
      add(Shape.HAT, "@WhenKeyPressed(\"space\")\npublic void spacePressed() {\n    \n}", "Runs when one particular key is pressed.");
      add(Shape.HAT, "public void whenClicked() {\n    \n}", "Runs when this sprite (or the stage) is clicked.");
      add(Shape.HAT, "public void whenBackdropSwitchesTo(String backdrop) {\n    \n}", "Runs when the backdrop changes.");
      add(Shape.HAT, "public void whenIReceive(String message) {\n    if (message.equals(\"message1\")) {\n        \n    }\n}", "Runs when any message is broadcast.");
      add(Shape.HAT, "@WhenIReceive(\"message1\")\npublic void gotMessage1() {\n    \n}", "Runs when one particular message is broadcast.");
      add(Shape.STACK, "broadcast(\"message1\");", "Send a message to every sprite and the stage.");
      add(Shape.STACK, "broadcastAndWait(\"message1\");", "Send a message and wait until everyone has finished with it.");

      cat = Category.CONTROL;
      add(Shape.STACK, "waitSeconds(1);", "Wait some seconds.");
      add(Shape.C, "repeat(10, () -> {\n    \n});", "Repeat the inside a number of times (one repetition per frame).");
      add(Shape.C, "forever(() -> {\n    \n});", "Repeat the inside forever (one repetition per frame).");
      // Only the first call in a snippet is read, so "isKeyPressed" gets its category from its own
      // SENSING entry, not from this CONTROL one.
      add(Shape.C, "if (isKeyPressed(\"space\")) {\n    \n}", "Do the inside only if the condition is true.");
      add(Shape.C, "if (getX() > 0) {\n    \n} else {\n    \n}", "Do one thing or the other.");
      add(Shape.STACK, "waitUntil(() -> isMouseDown());", "Wait until the condition becomes true.");
      add(Shape.C, "repeatUntil(() -> isTouching(\"edge\"), () -> {\n    \n});", "Repeat until the condition becomes true.");
      add(Shape.C, "for (int i = 0; i < 10; i++) {\n    \n    nextFrame();\n}", "A Java for-loop. nextFrame() lets the screen update.");
      add(Shape.C, "while (true) {\n    \n    nextFrame();\n}", "A Java while-loop. Always call nextFrame() inside loops that animate!");
      add(Shape.STACK, "nextFrame();", "Wait for the next screen refresh (1/30 s).");
      add(Shape.CAP, "stopAll();", "Stop everything, like the stop sign.");
      add(Shape.CAP, "stopThisScript();", "Stop this method.");
      add(Shape.STACK, "stopOtherScriptsInSprite();", "Stop this sprite's other running methods.");
      // A sprite-only script starter in CONTROL. The lowercase starter loop below maps
      // "whenIStartAsClone" to CONTROL.
      sprite(Shape.HAT, "public void whenIStartAsClone() {\n    \n}", "Runs in a clone when it is created.");
      sprite(Shape.STACK, "createClone();", "Make a copy of this sprite.");
      add(Shape.STACK, "createCloneOf(\"Bean\");", "Make a copy of another sprite.");
      sprite(Shape.CAP, "deleteThisClone();", "Delete this clone.");
      sprite(Shape.BOOLEAN, "isClone()", "Is this a clone?");

      cat = Category.SENSING;
      sprite(Shape.BOOLEAN, "isTouching(\"edge\")", "Touching \"edge\", \"mouse-pointer\" or another sprite?");
      sprite(Shape.BOOLEAN, "isTouchingColor(Color.RED)", "Touching a colour on the stage?");
      sprite(Shape.REPORTER, "distanceTo(\"mouse-pointer\")", "Distance to the mouse or another sprite.");
      add(Shape.STACK, "String reply = ask(\"What's your name?\");", "Ask a question and wait for the typed answer.");
      add(Shape.REPORTER, "answer()", "The last answer typed.");
      add(Shape.BOOLEAN, "isKeyPressed(\"space\")", "Is this key held down right now?");
      add(Shape.BOOLEAN, "isMouseDown()", "Is the mouse button down?");
      add(Shape.REPORTER, "mouseX()", "Mouse x position.");
      add(Shape.REPORTER, "mouseY()", "Mouse y position.");
      add(Shape.REPORTER, "timer()", "Seconds since the green flag.");
      add(Shape.STACK, "resetTimer();", "Set the timer back to 0.");
      add(Shape.REPORTER, "xPositionOf(\"Bean\")", "Another sprite's x position.");
      add(Shape.REPORTER, "yPositionOf(\"Bean\")", "Another sprite's y position.");

      cat = Category.OPERATORS;
      add(Shape.REPORTER, "pickRandom(1, 10)", "Random whole number (use 1.0, 10.0 for decimals).");
      add(Shape.REPORTER, "join(\"hello \", \"world\")", "Join values into text.");
      add(Shape.REPORTER, "letterOf(1, \"world\")", "A letter of a text (starting at 1).");
      // Member calls on values are recorded too: this entry maps "length" to OPERATORS, and the
      // entries below do the same for "equals" and "round".
      add(Shape.REPORTER, "\"world\".length()", "Length of a text.");
      add(Shape.BOOLEAN, "text.equals(\"yes\")", "Compare texts (use equals, not ==).");
      add(Shape.BOOLEAN, "a > 50 && b < 50", "&& is and, || is or, ! is not.");
      add(Shape.REPORTER, "a % 10", "Remainder (mod).");
      add(Shape.REPORTER, "Math.round(x)", "Round to a whole number.");
      add(Shape.REPORTER, "Math.abs(x)", "Absolute value. Also Math.sqrt, Math.sin, Math.floor, Math.pow...");

      cat = Category.MORE;
      add(Shape.PLAIN, "void myBlock(int n) {\n    \n}", "Make your own block: write a method, then call it with myBlock(5);");
      add(Shape.STACK, "print(\"hello\");", "Print to the output panel (System.out.println works too).");

      // Categories of further methods, most of them without an entry of their own.
      METHOD_CATEGORY.put("switchCostumeTo", Category.LOOKS);
      METHOD_CATEGORY.put("goToBack", Category.LOOKS);
      METHOD_CATEGORY.put("goForwardLayers", Category.LOOKS);
      METHOD_CATEGORY.put("isVisible", Category.LOOKS);
      METHOD_CATEGORY.put("directionOf", Category.SENSING);
      METHOD_CATEGORY.put("costumeNumberOf", Category.SENSING);
      METHOD_CATEGORY.put("setDraggable", Category.SENSING);
      METHOD_CATEGORY.put("unwatch", Category.DATA);
      METHOD_CATEGORY.put("getName", Category.LOOKS);
      METHOD_CATEGORY.put("str", Category.OPERATORS);
      METHOD_CATEGORY.put("toNumber", Category.OPERATORS);
      // Script starters declared as methods (lowercase names, not annotations) take
      // the category of their entry.
      for (Entry e : ENTRIES) {
         if (e.shape == Shape.HAT && e.name != null && Character.isLowerCase(e.name.charAt(0))) {
            METHOD_CATEGORY.put(e.name, e.category);
         }
      }
      // The name containing "Clone", "whenStartAsClone", maps to CONTROL. The other three map to
      // EVENTS.
      for (String m : new String[] {"whenGreenFlagClicked", "whenThisSpriteClicked", "whenStageClicked", "whenStartAsClone"}) {
         METHOD_CATEGORY.put(m, m.contains("Clone") ? Category.CONTROL : Category.EVENTS);
      }
   }
}
