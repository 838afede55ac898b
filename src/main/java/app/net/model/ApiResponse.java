/*
 * Holds a response made of a numeric code and a payload listing API items. Each item carries
 * identifiers, a path and method, an owner, a current status with display details, and a list of
 * scenes. Fields are public, so code can read or write them directly as well as through accessors;
 * only getPath does more than return its field. The status, status detail and owner classes have
 * getters only, so their values are set through the fields.
 */
package app.net.model;

import com.didichuxing.doraemonkit.kit.core.DoKitManager;
import com.didichuxing.doraemonkit.kit.network.room_db.DokitDbManager;

import java.util.List;

public class ApiResponse {
    /**
     * Stored as given; no range or success check happens here.
     */
    public int code;
    /**
     * Null until set; getData returns it as is.
     */
    public ApiPayload data;

    public int getCode() {
        return code;
    }

    public ApiPayload getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(ApiPayload data) {
        this.data = data;
    }

    public static class ApiPayload {
        /**
         * May be null; getItems returns the same list, not a copy, so changes made through it show
         * here.
         */
        public List<ApiItem> items;

        public List<ApiItem> getItems() {
            return items;
        }

        public void setItems(List<ApiItem> items) {
            this.items = items;
        }

        /**
         * One API entry; its identifiers and dates are plain strings with no format check.
         */
        public static class ApiItem {
            public String id;
            public String name;
            public String desc;
            public String groupId;
            public String projectId;
            public String categoryId;
            /**
             * Read it through getPath only when the rewrite is wanted, because that call can
             * replace this field.
             */
            public String path;
            public String method;
            public String formatType;
            /**
             * Owner and current status are nested objects that stay null unless set.
             */
            public ApiOwner owner;
            public ApiStatus curStatus;
            /**
             * A String here, while ApiScene.createDate is a long, so moving a date between them
             * needs a conversion.
             */
            public String createDate;
            public String categoryName;
            /**
             * Null until setSceneList stores a list; the list itself is kept, not copied.
             */
            public List<ApiScene> sceneList;

            public void setSceneList(List<ApiScene> sceneList) {
                this.sceneList = sceneList;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getCategoryId() {
                return categoryId;
            }

            public String getCategoryName() {
                return categoryName;
            }

            public String getCreateDate() {
                return createDate;
            }

            public ApiStatus getCurStatus() {
                return curStatus;
            }

            public String getDesc() {
                return desc;
            }

            public String getFormatType() {
                return formatType;
            }

            public String getGroupId() {
                return groupId;
            }

            public String getMethod() {
                return method;
            }

            public String getName() {
                return name;
            }

            public ApiOwner getOwner() {
                return owner;
            }

            /**
             * When DoKitManager.isRpcSDK() is true, the rewritten value is written back into path, so the
             * field itself changes. Each later call then rewrites the result of the previous call
             * again. With rewriting disabled, the stored value is returned as it is.
             */
            public String getPath() {
                // The flag is checked on each call, so it can change between calls. A path
                // rewritten while it was true stays rewritten after it turns false, since the old
                // value is gone.
                if (DoKitManager.isRpcSDK()) {
                    path = DoKitManager.dealDidiPlatformPath(path, DokitDbManager.FROM_SDK_DIDI);
                }
                return path;
            }

            public String getProjectId() {
                return projectId;
            }

            public List<ApiScene> getSceneList() {
                return sceneList;
            }

            public String getId() {
                return id;
            }

            public void setCategoryId(String categoryId) {
                this.categoryId = categoryId;
            }

            public void setCategoryName(String categoryName) {
                this.categoryName = categoryName;
            }

            public void setCreateDate(String createDate) {
                this.createDate = createDate;
            }

            public void setCurStatus(ApiStatus curStatus) {
                this.curStatus = curStatus;
            }

            public void setDesc(String desc) {
                this.desc = desc;
            }

            public void setFormatType(String formatType) {
                this.formatType = formatType;
            }

            public void setGroupId(String groupId) {
                this.groupId = groupId;
            }

            public void setMethod(String method) {
                this.method = method;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setOwner(ApiOwner owner) {
                this.owner = owner;
            }

            /**
             * Stores the raw value; with rewriting on, the next getPath call replaces it.
             */
            public void setPath(String path) {
                this.path = path;
            }

            public void setProjectId(String projectId) {
                this.projectId = projectId;
            }

            /**
             * Declares no fields or methods.
             */
            public static class ApiPlaceholder {
            }

            /**
             * Wraps one api string with a getter and setter.
             */
            public static class ApiInfo {
                public String api;

                public String getApi() {
                    return api;
                }

                public void setApi(String api) {
                    this.api = api;
                }
            }

            /**
             * A label plus a detail object; both are reached only by getters or direct field
             * writes.
             */
            public static class ApiStatus {
                public String label;
                public ApiStatusDetail detail;

                public ApiStatusDetail getDetail() {
                    return detail;
                }

                public String getLabel() {
                    return label;
                }

                /**
                 * Display details for a status, as five strings with getters only.
                 */
                public static class ApiStatusDetail {
                    public String code;
                    public String title;
                    public String subtitle;
                    public String icon;
                    public String color;

                    public String getColor() {
                        return color;
                    }

                    public String getSubtitle() {
                        return subtitle;
                    }

                    public String getTitle() {
                        return title;
                    }

                    public String getIcon() {
                        return icon;
                    }

                    /**
                     * A String here, unlike the int code of ApiResponse.
                     */
                    public String getCode() {
                        return code;
                    }
                }
            }

            /**
             * Contact and role strings for an item's owner; no setters exist, so values arrive by
             * direct field writes.
             */
            public static class ApiOwner {
                public String userId;
                public String phone;
                public String avatar;
                public String nickname;
                public String email;
                public String role;

                public String getRole() {
                    return role;
                }

                public String getNickname() {
                    return nickname;
                }

                public String getAvatar() {
                    return avatar;
                }

                public String getEmail() {
                    return email;
                }

                public String getPhone() {
                    return phone;
                }
            }

            /**
             * Holds ids, a name and description, and a long createDate, each with a getter and
             * setter.
             */
            public static class ApiScene {
                public String id;
                public String name;
                public String desc;
                public String projectId;
                public String interfaceId;
                /**
                 * A long that stays 0 until set, unlike the String date on ApiItem.
                 */
                public long createDate;

                public long getCreateDate() {
                    return createDate;
                }

                public String getDesc() {
                    return desc;
                }

                public String getInterfaceId() {
                    return interfaceId;
                }

                public String getName() {
                    return name;
                }

                public String getProjectId() {
                    return projectId;
                }

                public String getId() {
                    return id;
                }

                public void setCreateDate(long createDate) {
                    this.createDate = createDate;
                }

                public void setDesc(String desc) {
                    this.desc = desc;
                }

                public void setInterfaceId(String interfaceId) {
                    this.interfaceId = interfaceId;
                }

                public void setName(String name) {
                    this.name = name;
                }

                public void setProjectId(String projectId) {
                    this.projectId = projectId;
                }

                public void setId(String id) {
                    this.id = id;
                }
            }
        }
    }
}
