package scene.stage;

/**
 * The root of a stage's touch input; a plain stage takes none.
 */
public class RootTask {
    protected final Stage stage;

    public RootTask(Stage stage) {
        this.stage = stage;
    }
}
