/*
 * Creates a DefaultRenderer from the given render settings and import log.
 */
package unnamed;

public final class RendererFactory {
    
    public static Renderer create(RenderSettings settings, ImportLog importLog) {
        return new DefaultRenderer(settings, importLog);
    }

}
