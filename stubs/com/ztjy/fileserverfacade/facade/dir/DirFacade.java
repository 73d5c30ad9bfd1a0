package com.ztjy.fileserverfacade.facade.dir;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in: the directory service's interface as DubboTest.main calls it, for the stand-in
 * provider in this folder; not the real file server's facade.
 */
public interface DirFacade {
    List<Dir> listSubDir(Long id);

    class Dir implements Serializable {
        private Long id;
        private Long parentId;
        private String name;

        public Dir(Long id, Long parentId, String name) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public Long getParentId() {
            return parentId;
        }

        public String getName() {
            return name;
        }
    }
}
