/*
 * Builds the ready-made example projects that are offered by name. all() pairs each display name
 * with a reference to a builder method, so every call to an entry's supplier runs that method
 * again and returns a new Project. Each builder follows the same order: create a Project, give it
 * a title, add stage backdrops and sometimes sounds, set the stage script, then configure sprites
 * and add them with addSprite. Scripts are plain Java-like source text held in strings. The
 * backdrop and sprite helpers look up library items by exact name and handle a missing name
 * differently.
 */
package fentania.assets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import fentania.model.Costume;
import fentania.model.Project;
import fentania.model.Sprite;

/** Ready-made example projects, written in the Java-like API. */
public final class Examples {
    /**
     * Private so no instance can be made; every member is static.
     */
    private Examples() {}

    /**
     * Pairs a display name with a supplier; since the suppliers here are references to builder
     * methods, each get() builds a separate Project rather than sharing one.
     */
    public static final class Example {
        public final String name;
        public final Supplier<Project> make;
        Example(String name, Supplier<Project> make) {
            this.name = name;
            this.make = make;
        }
    }

    /**
     * Returns a new list on each call, in the fixed order shown; blank() is not among the entries.
     */
    public static List<Example> all() {
        List<Example> all = new ArrayList<>();
        all.add(new Example("Hello Bean", Examples::helloBean));
        all.add(new Example("Pen Spiral", Examples::penSpiral));
        all.add(new Example("Catch the Apples (game)", Examples::catchApples));
        all.add(new Example("Fish Tank (clones)", Examples::fishTank));
        all.add(new Example("Guess my Number (ask)", Examples::guessNumber));
        return all;
    }

    /**
     * Walks Library.backdrops() in order and builds the first item whose name equals the argument
     * exactly (case-sensitive); with no match it quietly falls back to a plain backdrop carrying
     * that name instead of failing.
     */
    private static Costume backdrop(String name) {
        for (Library.Item<Costume> item : Library.backdrops()) {
            if (item.name.equals(name)) {
                return item.make.get();
            }
        }
        return Library.plainBackdrop(name);
    }

    /**
     * Same exact-name lookup over Library.sprites(), but an unknown name throws
     * IllegalArgumentException with the name as its message, so a misspelled sprite name breaks
     * that example as soon as it is built.
     */
    private static Sprite sprite(String name) {
        for (Library.Item<Sprite> item : Library.sprites()) {
            if (item.name.equals(name)) {
                return item.make.get();
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The default starting project: Bean on a plain backdrop, with an empty stage script. */
    public static Project blank() {
        Project project = new Project();
        project.stage.costumes.add(Library.plainBackdrop("backdrop1"));
        project.stage.code = Library.emptyStageCode();
        project.addSprite(Library.bean("Bean"));
        return project;
    }

    public static Project helloBean() {
        Project project = new Project();
        project.title = "Hello Bean";
        // Two backdrops are added because the stage script switches to "blue sky" on the flag and
        // steps through the list with the N key; "night" gives it somewhere to go.
        project.stage.costumes.add(backdrop("blue sky"));
        project.stage.costumes.add(backdrop("night"));
        project.stage.code = """
            // The stage can change backdrops, play sounds and broadcast messages.

            public void whenFlagClicked() {
                switchBackdropTo("blue sky");
            }

            public void whenKeyPressed(String key) {
                if (key.equals("n")) {
                    nextBackdrop();
                }
            }
            """;
        // Bean is built directly from Library.bean rather than looked up, so its display name is
        // whatever is passed here.
        Sprite bean = Library.bean("Bean");
        // Matches the script's goTo(0, -90), so Bean already stands where the flag script will put
        // it.
        bean.y = -90;
        bean.code = """
            // Bean walks back and forth.
            // Press SPACE to jump, click Bean to hear a pop, press N to change the backdrop.

            int steps = 0;   // a field is like a "for this sprite only" variable

            public void whenFlagClicked() {
                goTo(0, -90);
                pointInDirection(90);
                setRotationStyle("left-right");
                say("Hello, Java!", 2);
                forever(() -> {
                    move(4);
                    ifOnEdgeBounce();
                    steps++;
                    if (steps % 4 == 0) {
                        nextCostume();
                    }
                });
            }

            public void whenKeyPressed(String key) {
                if (key.equals("space")) {
                    repeat(10, () -> changeYBy(8));
                    repeat(10, () -> changeYBy(-8));
                }
            }

            public void whenClicked() {
                playSound("pop");
                think("Hmm...", 1);
            }
            """;
        project.addSprite(bean);
        return project;
    }

    public static Project penSpiral() {
        Project project = new Project();
        project.title = "Pen Spiral";
        project.stage.costumes.add(backdrop("white"));
        project.stage.code = Library.emptyStageCode();
        // Arrow comes from the sprite lookup, so it must exist in Library.sprites() under exactly
        // this name.
        Sprite arrow = sprite("Arrow");
        arrow.size = 50;
        arrow.code = """
            // Draws a colourful square spiral with the pen.
            // A normal Java for-loop works too: call nextFrame() so you can watch it draw.

            public void whenFlagClicked() {
                clearPen();
                penUp();
                goTo(0, 0);
                pointInDirection(90);
                setPenSize(3);
                setPenHue(0);
                penDown();
                for (int i = 0; i < 160; i++) {
                    move(i * 1.1);
                    turnRight(91);
                    changePenHue(2);
                    nextFrame();
                }
                penUp();
                say("Done!", 2);
            }

            public void whenClicked() {
                stamp();
            }
            """;
        project.addSprite(arrow);
        return project;
    }

    public static Project catchApples() {
        Project project = new Project();
        project.title = "Catch the Apples";
        project.stage.costumes.add(backdrop("blue sky"));
        // The stage script plays "drum" on each miss and "chord" at game over, so both sounds are
        // attached to the stage here.
        project.stage.sounds.add(Library.drum());
        project.stage.sounds.add(Library.chord());
        // The stage counts misses through the "miss" broadcast sent by falling clones; at 5 misses
        // it broadcasts "game over", which the paddle script handles.
        project.stage.code = """
            // The stage counts the apples that were missed.

            int misses = 0;

            public void whenFlagClicked() {
                misses = 0;
                watch("misses", () -> misses);   // show a monitor for a field
            }

            @WhenIReceive("miss")
            public void appleMissed() {
                misses++;
                playSound("drum");
                if (misses >= 5) {
                    playSound("chord");
                    broadcast("game over");
                }
            }
            """;
        Sprite paddle = sprite("Paddle");
        // Same value as the script's goTo(0, -150), so the paddle starts on its row before the
        // flag is clicked.
        paddle.y = -150;
        paddle.code = """
            // Move with the LEFT and RIGHT arrow keys.

            public void whenFlagClicked() {
                goTo(0, -150);
                setVariable("score", 0);
                showVariable("score");
                forever(() -> {
                    if (isKeyPressed("left arrow")) {
                        changeXBy(-9);
                    }
                    if (isKeyPressed("right arrow")) {
                        changeXBy(9);
                    }
                });
            }

            @WhenIReceive("game over")
            public void gameOver() {
                say("Game over! Score: " + str(getVariable("score")));
                stopAll();
            }
            """;
        Sprite apple = sprite("Apple");
        // The original apple only spawns clones, so it starts hidden; its script also calls hide()
        // on the flag.
        apple.visible = false;
        // Each clone picks a speed between 3.0 and 6.0 and falls; touching "Paddle" scores and
        // deletes it, and dropping below y = -170 broadcasts "miss" and deletes it.
        apple.code = """
            // The original apple stays hidden and keeps making falling clones.

            public void whenFlagClicked() {
                hide();
                forever(() -> {
                    createClone();
                    waitSeconds(pickRandom(0.6, 1.4));
                });
            }

            public void whenIStartAsClone() {
                goTo(pickRandom(-220, 220), 170);
                show();
                double speed = pickRandom(3.0, 6.0);
                forever(() -> {
                    changeYBy(-speed);
                    if (isTouching("Paddle")) {
                        changeVariable("score", 1);
                        playSound("pop");
                        deleteThisClone();
                    }
                    if (getY() < -170) {
                        broadcast("miss");
                        deleteThisClone();
                    }
                });
            }
            """;
        // Paddle is added before Apple; the apple script refers to it by the name "Paddle" in
        // isTouching.
        project.addSprite(paddle);
        project.addSprite(apple);
        return project;
    }

    public static Project fishTank() {
        Project project = new Project();
        project.title = "Fish Tank";
        project.stage.costumes.add(backdrop("underwater"));
        project.stage.code = Library.emptyStageCode();
        Sprite fish = sprite("Fish");
        // The model's rotation style matches the one the script sets on the flag.
        fish.rotationStyle = "left-right";
        // The original calls repeat(4, ...) to make four clones and then swims itself, which gives
        // the five fish the comment promises.
        fish.code = """
            // Five fish swim around. Click one to change its colour.

            public void whenFlagClicked() {
                setRotationStyle("left-right");
                goTo(0, 0);
                clearGraphicEffects();
                repeat(4, () -> createClone());
                swim();
            }

            public void whenIStartAsClone() {
                goTo("random position");
                setSizeTo(pickRandom(40, 90));
                switchCostumeTo(pickRandom(1, 2));
                setEffect("color", pickRandom(0, 200));
                swim();
            }

            // Your own methods work like Scratch's "custom blocks".
            void swim() {
                pointInDirection(pickRandom(-180, 180));
                forever(() -> {
                    move(2);
                    ifOnEdgeBounce();
                    if (pickRandom(1, 60) == 1) {
                        turnRight(pickRandom(-40, 40));
                    }
                });
            }

            public void whenClicked() {
                changeEffect("color", 25);
                playSound("pop");
            }
            """;
        project.addSprite(fish);
        return project;
    }

    public static Project guessNumber() {
        Project project = new Project();
        project.title = "Guess my Number";
        project.stage.costumes.add(backdrop("stripes"));
        // Runs when Bean broadcasts "celebrate" after a correct guess, cycling the colour effect
        // 40 times by 5 and then clearing it.
        project.stage.code = """
            @WhenIReceive("celebrate")
            public void party() {
                repeat(40, () -> changeEffect("color", 5));
                clearGraphicEffects();
            }
            """;
        Sprite bean = Library.bean("Bean");
        // Same value as the script's goTo(0, -60).
        bean.y = -60;
        // Input that fails Integer.parseInt hits the continue before tries++, so only numeric
        // guesses are counted; e.g. answers "x", "3", "7" with secret 7 report 2 tries.
        bean.code = """
            // Uses ask() to read what the user types.

            public void whenFlagClicked() {
                goTo(0, -60);
                String name = ask("What's your name?");
                say("Nice to meet you, " + name + "!", 2);
                int secret = pickRandom(1, 10);
                say("I'm thinking of a number from 1 to 10.", 2);
                int tries = 0;
                while (true) {
                    String answer = ask("Your guess?");
                    int guess;
                    try {
                        guess = Integer.parseInt(answer.trim());
                    } catch (NumberFormatException e) {
                        say("That's not a number!", 1);
                        continue;
                    }
                    tries++;
                    if (guess == secret) {
                        break;
                    }
                    say(guess < secret ? "Higher!" : "Lower!", 1);
                }
                playSound("pop");
                say("You got it in " + tries + " tries, " + name + "!");
                broadcast("celebrate");
            }
            """;
        project.addSprite(bean);
        return project;
    }
}
