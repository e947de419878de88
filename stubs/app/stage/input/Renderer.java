package app.stage.input;

/**
 * Stand-in for the GL (OpenGL ES 2) stage renderer: draws nothing.
 */
public class Renderer extends scene.stage.Renderer {
}
