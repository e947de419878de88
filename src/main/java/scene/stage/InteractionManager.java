package scene.stage;

/**
 * The root of a stage's touch input; a plain stage takes none.
 */
public class InteractionManager {
    protected final Stage stage;

    public InteractionManager(Stage stage) {
        this.stage = stage;
    }
}
