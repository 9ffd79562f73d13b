package unnamed;

/** Stand-in for AndroidX's AppCompatActivity: the screens' base, with nothing beyond HostActivity. */
public class BaseActivity extends HostActivity {
}
