/*
 * Resolves asset names through another resolver after rewriting three name prefixes to the folders
 * of the current world, its maps and the current world template. setWorld and setWorldTemplate
 * change those folders, so names resolved afterwards point at the new locations. The defaults are
 * world "test" and template "base1", and the no-argument constructor reads internal files.
 */
package com.dortaren.glove;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;

public class GloveFileHandleResolver implements FileHandleResolver 
{
    /**
     * Does the actual lookup on the rewritten path; every resolve call delegates to it.
     */
    private FileHandleResolver resolver = null;
    
    //Paths for sourcing up data.
    private String currentWorld = "test";
    private String mapPath = "data/worlds/test/maps/";
    private String worldPath = "data/worlds/test/";
    private String currentTemplate = "base1";
    private String worldTemplatePath = "data/worlds/templates/base1/";
    
    public GloveFileHandleResolver() {
        this.resolver = new InternalFileHandleResolver();
    }
    
    public GloveFileHandleResolver(FileHandleResolver defaultResolver)
    {
        this.resolver = defaultResolver;
    }
    
    public void setWorld(String world)
    {
        currentWorld = world;
        worldPath = "data/worlds/" + currentWorld + "/";
        // mapPath is rebuilt from the new worldPath, so world "forest" gives data/worlds/forest/
        // and data/worlds/forest/maps/.
        mapPath = worldPath + "maps/";
    }
    
    public void setWorldTemplate(String template)
    {
        currentTemplate = template;
        worldTemplatePath = "data/worlds/templates/" + currentTemplate + "/";
    }
    
    @Override
    public FileHandle resolve(String fileName) 
    {
        String actualPath;
        // With world "test", "maps/a.tmx" becomes "data/worlds/test/maps/a.tmx". Only the leading
        // prefix is rewritten. Other names pass through unchanged.
        if (fileName.startsWith("template/"))
        {
            // Cutting off the prefix length keeps the rest of the name, so by default
            // "template/ui.png" becomes "data/worlds/templates/base1/ui.png".
            actualPath = worldTemplatePath + fileName.substring("template/".length());
        }
        else if (fileName.startsWith("world/"))
        {
            actualPath = worldPath + fileName.substring("world/".length());
        }
        else if (fileName.startsWith("maps/"))
        {
            actualPath = mapPath + fileName.substring("maps/".length());
        }
        else
        {
            actualPath = fileName;
        }
        
        return this.resolver.resolve(actualPath);
    }
}
