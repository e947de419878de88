package scene.stage;

/**
 * Stand-in for the stage renderer: draws nothing; a frame only brings the display tree's
 * transforms up to date.
 */
public class Renderer {

    public void render(Stage stage) {
        stage.updateTransform();
    }
}
