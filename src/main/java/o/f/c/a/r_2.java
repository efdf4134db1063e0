package o.f.c.a;

public class r_2 {

    public static boolean a(String string) {
        return string == null || string.isEmpty();
    }
}
