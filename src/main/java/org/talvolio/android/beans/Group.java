/*
 * Plain holder for one live group. type carries the group's id, and the channel list and count sit
 * beside it.
 */
package org.talvolio.android.beans;

import java.util.List;

/**
 * A live group: built-in (type is its BSConfig.GROUP_* id) or made from a channel tag.
 */
public class Group {
    public String name;
    public int type;
    public int count;
    public boolean restrictedAccess;
    public List<ChannelBean> channels;

    public Group() {}
}
