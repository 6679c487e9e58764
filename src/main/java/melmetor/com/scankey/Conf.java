/*
 * Plain holder for five integer settings and an app name; the constructor goes through set, so
 * construction and later updates assign the same fields.
 */
package melmetor.com.scankey;

class Conf {
    int icon = 0;
    int size = 0;
    int sound = 0;
    int rotate = 0;
    int applock = 0;
    String appname = "";
    
    public void set(int _icon, int _size, int _sound, int _rotate, int _applock, String _appname) {
        this.icon = _icon;
        this.size = _size;
        this.sound = _sound;
        this.rotate = _rotate;
        this.applock = _applock;
        this.appname = _appname;
    }
    
    public Conf(int _icon, int _size, int _sound, int _rotate, int _applock, String _appname) {
        this.set(_icon, _size, _sound, _rotate, _applock, _appname);
    }
    
    
}
