/*
 * Plain record of a file's name, path, size, creation text and type, all kept as strings;
 * xFileListAdapter displays only Name and Size.
 */
package ppt.cam.UI;

public class Screenshot
{
    public String Name = "";
    public String FilePath = "";
    public String Size = "";
    public String Create = "";
    public String Type = "";

    public Screenshot()
    {

    }

    public Screenshot(String Name, String FilePath, String Size, String Create,
            String Type)
    {
        this.Name = Name;
        this.FilePath = FilePath;
        this.Size = Size;
        this.Create = Create;
        this.Type = Type;
    }
}
