/*
 * Holds a grouped response: a success flag, a numeric code and a payload whose groups each have a
 * name and a list of items. Items extend JSectionEntity and answer isHeader from their own header
 * field, so one flat item list can mix header rows with ordinary rows. Every field is public and
 * also has a getter and setter, so either route reads and writes the same value. Nothing is
 * validated, and fields start at Java's zero values.
 */
package app.group.model;

import java.util.List;

import com.didichuxing.doraemonkit.widget.brvah.entity.JSectionEntity;

public class GroupResponse {
    public boolean success;
    public GroupPayload data;
    public int code;

    public int getCode() {
        return code;
    }

    public GroupPayload getData() {
        return data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(GroupPayload data) {
        this.data = data;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public static class GroupPayload {
        /**
         * Stays null until set, so code walking the groups must check for that.
         */
        public List<Group> groups;

        public static class Group {
            public String name;
            public List<GroupItem> items;

            public String getName() {
                return name;
            }

            public List<GroupItem> getItems() {
                return items;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setItems(List<GroupItem> items) {
                this.items = items;
            }

            public static class GroupItem extends JSectionEntity {
                public String name;
                public String desc;
                public String link;
                public String type;
                /**
                 * Defaults to false, so an item counts as an ordinary row unless setHeader(true)
                 * or a direct write marks it.
                 */
                public boolean header;

                /**
                 * Overrides the JSectionEntity hook, answering from the header field on each call.
                 */
                @Override
                public boolean isHeader() {
                    return header;
                }

                public String getDesc() {
                    return desc;
                }

                public String getLink() {
                    return link;
                }

                public String getName() {
                    return name;
                }

                public String getType() {
                    return type;
                }

                public void setDesc(String desc) {
                    this.desc = desc;
                }

                public void setHeader(boolean header) {
                    this.header = header;
                }

                public void setLink(String link) {
                    this.link = link;
                }

                public void setName(String name) {
                    this.name = name;
                }

                public void setType(String type) {
                    this.type = type;
                }
            }
        }

        public List<Group> getGroups() {
            return groups;
        }

        public void setGroups(List<Group> groups) {
            this.groups = groups;
        }
    }
}
