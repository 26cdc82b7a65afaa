package unnamed;

/**
 * Plain labels of the title screen and the soft-key bars. labels[5] is the login choice, which the
 * canvas constructor sets to "快速进入" when a user name is stored and leaves as "快速注册"
 * otherwise.
 */
public final class TextLabels {

    public static String[] labels = {
        "确定", "返回", "是", "否", "退出", "快速注册"
    };
}
